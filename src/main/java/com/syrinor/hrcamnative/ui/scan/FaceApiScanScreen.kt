package com.syrinor.hrcamnative.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentScheduler
import com.syrinor.hrcamnative.faceapi.FaceApiWebViewController
import com.syrinor.hrcamnative.power.AppPowerState
import com.syrinor.hrcamnative.power.PowerMode
import java.io.File

/**
 * Face attendance: the face-api page fills the screen, the view model turns its events into
 * attendance records and answers with commands.
 */
@Composable
fun FaceApiScanScreen(onAdminRequested: () -> Unit) {
    val context = LocalContext.current
    val factory = remember(context) {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return FaceApiScanViewModel(
                    AndroidFaceApiScanRuntime(context),
                    FaceApiEnrollmentScheduler { path -> File(path).isFile },
                ) as T
            }
        }
    }
    val model: FaceApiScanViewModel = viewModel(factory = factory)
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val controller = remember(context) { FaceApiWebViewController(context) }
    val viewGeneration by controller.viewGeneration.collectAsStateWithLifecycle()
    val feedback = remember(context) { SuccessFeedback(context) }

    DisposableEffect(controller) {
        controller.load()
        onDispose { controller.destroy() }
    }
    DisposableEffect(feedback) { FeedbackDisposeEffect(feedback) }
    LaunchedEffect(feedback) { feedback.observeSettings(this) }
    LaunchedEffect(model, controller) { model.commands.collect(controller::send) }
    LaunchedEffect(model, controller) { controller.events.collect(model::onEvent) }
    // A new page view (after a renderer crash) starts scanning again with the current session, when
    // the view model has one to scan.
    LaunchedEffect(viewGeneration) { model.resumeScanning() }
    LaunchedEffect(model) { model.effects.collect(ScanEffectCollector(feedback)) }
    // The page's camera rests while «Добавить меня» uses the camera for the candidate photo.
    var candidateOpen by remember { mutableStateOf(false) }
    LaunchedEffect(candidateOpen) { if (candidateOpen) controller.stop() else model.resumeScanning() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        key(viewGeneration) {
            AndroidView(factory = { controller.currentView }, modifier = Modifier.fillMaxSize())
        }
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(uiState.status, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            uiState.helper?.let { Text(it, color = Color(0xFFE5E7EB), textAlign = TextAlign.Center) }
        }
        IconButton(
            onClick = onAdminRequested,
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
            content = ScanScreenButtonContent.settingsIcon,
        )
        Button(
            onClick = { candidateOpen = true },
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
            content = ScanScreenButtonContent.addMeLabel,
        )
        ClockText(Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp))
        val mode by AppPowerState.mode.collectAsStateWithLifecycle()
        if (mode != PowerMode.ACTIVE) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = if (mode == PowerMode.SLEEP) 0.85f else 0.55f)))
        }
        AttendanceFeedbackOverlay(uiState.overlay)
        if (candidateOpen) CandidatePhotoHost(onClose = { candidateOpen = false })
    }
}
