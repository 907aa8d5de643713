/*
 * Shows a full-screen camera view that decodes QR codes for attendance. It reads the site id from
 * stored config, wires a view model to the database-backed QR attendance service, and asks for
 * camera permission. Each camera frame is handled only if the model hands out a frame slot. The
 * frame is turned into an upright square bitmap, scanned off the frame callback, and then given
 * back to the model as a result or as a cancel. While canScan is false, a sync of the server's QR
 * security data runs, and its state drives the status text and a retry button.
 */
package com.syrinor.hrcamnative.ui.qr

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageProxy
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.syrinor.hrcamnative.attendance.AttendanceRecorder
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.AttendanceMode
import com.syrinor.hrcamnative.data.AttendanceRepository
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.data.QrSecurityStore
import com.syrinor.hrcamnative.data.UsedQrNonceRepository
import com.syrinor.hrcamnative.power.AppPowerState
import com.syrinor.hrcamnative.power.PowerMode
import com.syrinor.hrcamnative.qr.AndroidTrustedTimeProvider
import com.syrinor.hrcamnative.qr.QrAttendanceService
import com.syrinor.hrcamnative.qr.TrustedClock
import com.syrinor.hrcamnative.sync.ImmediateSync
import com.syrinor.hrcamnative.sync.QrSecuritySyncService
import com.syrinor.hrcamnative.ui.scan.AttendanceFeedbackOverlay
import com.syrinor.hrcamnative.ui.scan.CameraAnalysisProfile
import com.syrinor.hrcamnative.ui.scan.CameraPreview
import com.syrinor.hrcamnative.ui.scan.ClockText
import com.syrinor.hrcamnative.ui.scan.FeedbackDisposeEffect
import com.syrinor.hrcamnative.ui.scan.SuccessFeedback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

@Composable
fun QrScanScreen(
    onOpenAdmin: () -> Unit,
    canScan: Boolean
) {
    val context = LocalContext.current
    val db = remember(context) { AppDatabase.get(context) }
    val configStore = remember { AppConfigStore(context) }
    // Holds the latest site id from the config flow. The factory's { siteId } lambda reads this
    // state when it is called, so the model sees later config changes rather than the value at
    // creation.
    var siteId by remember { mutableIntStateOf(0) }
    LaunchedEffect(configStore) {
        configStore.config.collect { config -> siteId = config.siteId }
    }
    val coroutineScope = rememberCoroutineScope()
    // viewModel() calls create only when no QrScanViewModel exists yet for the current owner, so
    // the repositories and service are built once per owner, not on every recomposition.
    val factory = remember(context) {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val employeeRepository = EmployeeRepository(db.employeeDao())
                val usedQrNonceRepository = UsedQrNonceRepository(db.usedQrNonceDao(), db)
                val attendanceRecorder = AttendanceRecorder(AttendanceRepository(db.attendanceDao()))
                val qrService = QrAttendanceService(
                    QrSecurityStore(context),
                    TrustedClock(AndroidTrustedTimeProvider(context)),
                    employeeRepository,
                    usedQrNonceRepository,
                    attendanceRecorder,
                    { ImmediateSync.enqueueEventSyncNow(context) }
                )
                @Suppress("UNCHECKED_CAST")
                return QrScanViewModel(qrService, { siteId }) as T
            }
        }
    }
    val model: QrScanViewModel = viewModel(factory = factory)
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // Starts from the permission already granted, so a device that allowed the camera earlier
    // skips the request. The launcher callback below updates it with the user's answer.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission = granted }

    // Runs once on first composition. It asks for the camera only if the initial check failed.
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    val feedback = remember(context) { SuccessFeedback(context) }
    DisposableEffect(feedback) { FeedbackDisposeEffect(feedback) }
    LaunchedEffect(feedback) { feedback.observeSettings(this) }
    // Every effect the model emits plays the success feedback; the effect's value is not read.
    LaunchedEffect(model) { model.effects.collect { feedback.playSuccess() } }
    val scannerEngine = remember { QrScannerEngine() }
    // The scanner engine lives as long as this composable and is closed when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { scannerEngine.close() } }
    val preparationController = remember { QrPreparationController() }
    var preparationState by remember { mutableStateOf<QrPreparationState>(QrPreparationState.Preparing) }
    // Bumped by the retry button to restart preparation
    var retryKey by remember { mutableIntStateOf(0) }
    // Restarts whenever canScan changes or the retry button bumps retryKey. When scanning is
    // already allowed, it marks the state Ready and skips the sync. Otherwise each state that
    // prepare emits is copied into preparationState.
    LaunchedEffect(canScan, retryKey) {
        if (canScan) {
            preparationState = QrPreparationState.Ready
            return@LaunchedEffect
        }
        preparationController.prepare {
            withContext(Dispatchers.IO) {
                val config = configStore.config.first()
                // Throws inside the preparation block when no server URL or no positive site id is
                // set. The sync is never attempted in that case.
                require(config.serverUrl.isNotBlank() && config.siteId > 0)
                try {
                    QrSecuritySyncService(context).sync(config.serverUrl)
                } catch (t: Throwable) {
                    // Logs and rethrows, so the preparation controller still receives the failure.
                    Log.e("QrPreparation", "QR security sync failed", t)
                    throw t
                }
            }
        }.collect { preparationState = it }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (hasPermission && canScan) {
            CameraPreview(
                modifier = Modifier.fillMaxSize(),
                profile = CameraAnalysisProfile.QR,
                onFrame = { image ->
                    val frame = model.tryAcquireFrame()
                    if (frame == null) {
                        image.close()
                    } else {
                        try {
                            // The conversion runs here, before image.close() in the finally,
                            // because the ImageProxy pixels cannot be read after it is closed. The
                            // bitmap it produces is independent of the proxy.
                            val cloned = image.toUprightBitmapQr().centerSquareCrop()
                            coroutineScope.launch {
                                try {
                                    // Each path in this block ends in either processFrame or
                                    // cancelFrame for the acquired frame, so the slot taken by
                                    // tryAcquireFrame is handed back whether the scan succeeds,
                                    // fails or is cancelled.
                                    model.processFrame(frame, scannerEngine.scan(cloned))
                                } catch (cancel: CancellationException) {
                                    model.cancelFrame(frame)
                                    // Rethrowing keeps coroutine cancellation propagating after
                                    // the frame is released.
                                    throw cancel
                                } catch (_: Throwable) {
                                    model.cancelFrame(frame)
                                } finally {
                                    // The cropped bitmap is owned by this coroutine and is
                                    // recycled once scanning has finished with it.
                                    if (!cloned.isRecycled) cloned.recycle()
                                }
                            }
                        } catch (_: Throwable) {
                            // Covers a failure while converting the frame, before any coroutine
                            // was launched.
                            model.cancelFrame(frame)
                        } finally {
                            image.close()
                        }
                    }
                }
            )
        } else {
            // With permission granted but canScan false, nothing is drawn behind the status
            // column, which then shows the preparation texts.
            if (!hasPermission) {
                Text("Нужен доступ к камере", Modifier.align(Alignment.Center), color = Color.White)
            }
        }

        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier
                    .size(300.dp)
                    .border(3.dp, Color(0xFF10B981), RoundedCornerShape(24.dp))
            )
            Spacer(Modifier.height(20.dp))
            // The text source depends on canScan: the model's status while scanning, the
            // preparation state otherwise.
            Text(
                if (canScan) uiState.status else qrUnavailableStatus(preparationState),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                if (canScan) uiState.helper else qrUnavailableHelper(preparationState),
                color = Color(0xFFE5E7EB),
                textAlign = TextAlign.Center
            )
            if (canScan) uiState.error?.let { Text(it, color = Color(0xFFFCA5A5), fontWeight = FontWeight.Bold) }
            // The retry button appears only after preparation failed. Incrementing retryKey
            // relaunches the preparation effect above.
            if (!canScan && preparationState == QrPreparationState.Failed) {
                Spacer(Modifier.height(16.dp))
                Button(onClick = { retryKey += 1 }) { Text("Повторить") }
            }
        }

        Box(
            Modifier
                .align(Alignment.TopStart)
                .padding(20.dp)
                .background(Color(0x3310B981), RoundedCornerShape(20.dp))
                .padding(12.dp)
        ) {
            Text("СВЯЗЬ: OK", color = Color(0xFF10B981), fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
        IconButton(
            onClick = onOpenAdmin,
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)
        ) { Icon(Icons.Default.Settings, null, tint = Color.White, modifier = Modifier.size(32.dp)) }

        ClockText(Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp))
        val mode by AppPowerState.mode.collectAsStateWithLifecycle()
        // Dims everything drawn before it, using 0.85 alpha in SLEEP and 0.55 in any other
        // non-ACTIVE mode. The attendance feedback overlay comes after it, so feedback stays
        // undimmed.
        if (mode != PowerMode.ACTIVE) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = if (mode == PowerMode.SLEEP) 0.85f else 0.55f)))
        }
        AttendanceFeedbackOverlay(uiState.overlay)
    }
}

/**
 * Ready shares the preparing text because these strings are shown only while canScan is false. A
 * Ready state there still waits for canScan to turn true.
 */
internal fun qrUnavailableStatus(state: QrPreparationState): String = when (state) {
    QrPreparationState.Preparing, QrPreparationState.Ready -> "Подготавливаем QR…"
    QrPreparationState.Failed -> "Не удалось включить QR"
}

internal fun qrUnavailableHelper(state: QrPreparationState): String = when (state) {
    QrPreparationState.Preparing, QrPreparationState.Ready -> "Проверяем связь с сервером"
    QrPreparationState.Failed -> "Проверьте интернет и повторите попытку"
}

/**
 * Returns the frame as a bitmap rotated by rotationDegrees, with filtering on. For example, a
 * 640x480 frame with rotation 90 becomes 480x640. The unrotated bitmap is recycled only when a
 * separate rotated copy was made.
 */
private fun ImageProxy.toUprightBitmapQr(): Bitmap {
    val bitmap = toBitmap()
    val rotation = imageInfo.rotationDegrees
    if (rotation == 0) return bitmap
    val rotated = Bitmap.createBitmap(
        bitmap,
        0,
        0,
        bitmap.width,
        bitmap.height,
        Matrix().apply { postRotate(rotation.toFloat()) },
        true
    )
    if (!bitmap.isRecycled && rotated != bitmap) bitmap.recycle()
    return rotated
}

/**
 * Cuts the largest centred square out of the bitmap. For 480x640, size is 480 and the offsets are
 * (0, 80). A bitmap that is already square is returned as is. Otherwise the source is recycled
 * after cropping, so the caller must use only the returned bitmap.
 */
private fun Bitmap.centerSquareCrop(): Bitmap {
    val size = minOf(width, height)
    if (width == size && height == size) return this
    val cropped = Bitmap.createBitmap(this, (width - size) / 2, (height - size) / 2, size, size)
    if (cropped != this && !isRecycled) recycle()
    return cropped
}

/**
 * Returns the selected mode unchanged.
 */
internal fun effectiveAttendanceMode(selected: AttendanceMode): AttendanceMode = selected
