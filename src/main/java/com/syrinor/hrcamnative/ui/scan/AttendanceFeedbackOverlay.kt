package com.syrinor.hrcamnative.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.syrinor.hrcamnative.attendance.AttendanceType

/** Full-screen result of a recorded or duplicate attendance mark; nothing for None. */
@Composable
fun AttendanceFeedbackOverlay(overlay: ScanOverlay) {
    val (background, title, name) = when (overlay) {
        ScanOverlay.None -> return
        is ScanOverlay.Success -> Triple(
            if (overlay.type == AttendanceType.ENTRY) Color(0xE6047857) else Color(0xE61D4ED8),
            if (overlay.type == AttendanceType.ENTRY) "ВХОД" else "ВЫХОД",
            overlay.name,
        )
        is ScanOverlay.Duplicate -> Triple(Color(0xE6B45309), "УЖЕ ОТМЕЧЕНО", overlay.name)
    }
    Column(
        Modifier.fillMaxSize().background(background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text(name, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}
