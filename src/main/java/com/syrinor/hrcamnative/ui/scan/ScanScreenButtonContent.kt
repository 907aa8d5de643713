/*
 * Stores white button contents as object-level lambda values, so every caller receives the same
 * instance instead of a new lambda on each composition.
 */
package com.syrinor.hrcamnative.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Константные composable-лямбды экрана сканирования (FaceApiScanScreen.kt).
 */
internal object ScanScreenButtonContent {
  /**
   * White settings gear whose content description is what screen readers announce.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Settings,
      contentDescription = "Настройки",
      tint = Color.White
    )
  }

  /**
   * Declared with a RowScope receiver, so it fits Row-scoped slots such as a Material3 Button's
   * content; renders bold white text.
   */
  internal val addMeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Добавить меня",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Same icon as settingsIcon, kept as a separate instance.
   */
  internal val secondSettingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Settings,
      contentDescription = "Настройки",
      tint = Color.White
    )
  }
}
