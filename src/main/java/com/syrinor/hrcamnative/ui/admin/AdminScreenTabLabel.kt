package com.syrinor.hrcamnative.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/**
 * Reads tab.value during composition, so changing the selected tab recomposes this label with the
 * new color.
 */
internal class AdminScreenTabLabel(
    private val text: String,
    private val index: Int,
    private val tab: MutableState<Int>,
) {

    // The title of the selected tab is drawn in the accent color.
    @Composable
    operator fun invoke() {
        Text(
            text = text,
            color = if (tab.value == index) Accent else TextMuted,
            fontWeight = FontWeight.Bold,
        )
    }
}
