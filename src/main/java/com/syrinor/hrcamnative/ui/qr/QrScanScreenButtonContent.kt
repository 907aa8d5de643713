package com.syrinor.hrcamnative.ui.qr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Stateless slot content of the QR scan screen: the retry button label and the settings icon.
 */

private val retryLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }

/**
 * The second argument is the icon's content description for accessibility services; white tint is
 * fixed rather than theme-derived.
 */
private val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, "Настройки", tint = Color.White)
}
