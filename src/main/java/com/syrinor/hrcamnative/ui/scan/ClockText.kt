package com.syrinor.hrcamnative.ui.scan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** The terminal's wall clock, HH:mm:ss, refreshed every second. */
@Composable
fun ClockText(modifier: Modifier = Modifier) {
    val format = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    var now by remember { mutableStateOf(format.format(Date())) }
    LaunchedEffect(Unit) {
        while (true) {
            now = format.format(Date())
            delay(1_000L - System.currentTimeMillis() % 1_000L)
        }
    }
    Text(now, modifier, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
}
