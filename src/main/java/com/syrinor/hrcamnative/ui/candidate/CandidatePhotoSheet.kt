/*
 * Shows a full-screen dialog that runs a candidate photo capture through a CandidatePhotoFlow. The
 * flow's current step is mapped to a CandidatePhotoUiMode, which is reported to the caller and
 * drives dimming and background. A countdown effect ticks once per second and then calls onCapture
 * repeatedly until a photo arrives. The query, captured photo, hint and last-interaction time are
 * remembered state holders shared with CandidatePhotoSheetContent. Back, dismiss requests, idle
 * timeout and loss of enrollment permission all close the sheet through dismiss.
 */
package com.syrinor.hrcamnative.ui.candidate

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syrinor.hrcamnative.candidate.CandidatePhotoAction
import com.syrinor.hrcamnative.candidate.CandidatePhotoFlow
import com.syrinor.hrcamnative.candidate.CandidatePhotoStep
import com.syrinor.hrcamnative.data.EmployeeEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
internal fun CandidatePhotoSheet(
    employees: List<EmployeeEntity>,
    enrollmentAllowed: Boolean,
    onCapture: suspend () -> CandidateCapturedPhoto?,
    onQueue: suspend (EmployeeEntity, CandidateCapturedPhoto) -> Boolean,
    onDismiss: () -> Unit,
    onModeChange: (CandidatePhotoUiMode) -> Unit = {},
) {
    // Created once per composition. elapsedRealtime is monotonic, so wall-clock changes do not
    // affect the flow's timing.
    val flow = remember { CandidatePhotoFlow(SystemClock::elapsedRealtime) }
    val stateHolder = flow.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val scope = rememberCoroutineScope()
    val queryState = remember { mutableStateOf("") }
    val capturedPhotoState = remember { mutableStateOf<CandidateCapturedPhoto?>(null) }
    var capturedPhoto by capturedPhotoState
    val captureHintState = remember { mutableStateOf<String?>(null) }
    var captureHint by captureHintState
    val lastInteractionState = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    var lastInteractionMs by lastInteractionState

    // Updating lastInteractionMs re-keys the idle-timeout effect below, which restarts its delay.
    fun touch() {
        lastInteractionMs = SystemClock.elapsedRealtime()
    }

    // The flow is cancelled and the photo cleared before onDismiss, so the caller never receives a
    // half-finished flow.
    fun dismiss() {
        flow.dispatch(CandidatePhotoAction.Cancel)
        capturedPhoto = null
        onDismiss()
    }

    val mode = when (state.step) {
        CandidatePhotoStep.Search -> CandidatePhotoUiMode.SEARCH
        is CandidatePhotoStep.Countdown -> CandidatePhotoUiMode.COUNTDOWN
        CandidatePhotoStep.Preview -> CandidatePhotoUiMode.PREVIEW
        CandidatePhotoStep.Saving -> CandidatePhotoUiMode.SAVING
        is CandidatePhotoStep.Done -> CandidatePhotoUiMode.DONE
        is CandidatePhotoStep.Error -> CandidatePhotoUiMode.ERROR
    }
    LaunchedEffect(mode) { onModeChange(mode) }
    // When the sheet leaves composition, the caller is reset to SEARCH so it does not stay in
    // COUNTDOWN or SAVING.
    DisposableEffect(Unit) { onDispose { onModeChange(CandidatePhotoUiMode.SEARCH) } }

    // This also runs on first composition, so a sheet opened while enrollment is disallowed closes
    // at once.
    LaunchedEffect(enrollmentAllowed) {
        if (enrollmentAllowed) return@LaunchedEffect
        dismiss()
    }
    LaunchedEffect(lastInteractionMs) {
        delay(CandidatePhotoUiPolicy.TIMEOUT_MS)
        // A newer interaction cancels this effect before it gets here. The policy check decides
        // whether the elapsed time still counts as a timeout.
        if (CandidatePhotoUiPolicy.hasTimedOut(lastInteractionMs, SystemClock.elapsedRealtime())) {
            dismiss()
        }
    }

    val countdown = state.step as? CandidatePhotoStep.Countdown
    // Each tick changes seconds and restarts the effect. For example, 3 waits 1 s and ticks to 2,
    // then 2 ticks to 1, and 1 waits 1 s and starts capturing. Leaving Countdown cancels the
    // effect, which ends the loop.
    LaunchedEffect(countdown?.seconds, state.employee?.id) {
        val cd = countdown ?: return@LaunchedEffect
        delay(1000)
        if (cd.seconds > 1) {
            flow.dispatch(CandidatePhotoAction.CountdownTick)
            return@LaunchedEffect
        }
        // Keep trying until a usable photo is captured.
        while (true) {
            val photo = try {
                onCapture()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (photo != null) {
                capturedPhoto = photo
                captureHint = null
                // The photo is kept in capturedPhotoState, which the content composable receives.
                // The flow itself only gets the path.
                flow.dispatch(CandidatePhotoAction.PhotoReady(photo.path))
                touch()
                break
            }
            captureHint = "В кадре должно быть одно лицо достаточно близко к камере"
            // Failed attempts are retried every 500 ms while the hint stays on screen.
            delay(500)
        }
    }

    BackHandler { dismiss() }

    Dialog(
        onDismissRequest = { dismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Inside a Compose Dialog the content view's parent provides the dialog window. This cast
        // depends on that.
        val dialogWindow = (LocalView.current.parent as DialogWindowProvider).window
        DisposableEffect(dialogWindow, mode) {
            // Dimming is off during the countdown. Together with the transparent surface, this
            // leaves whatever is behind the dialog visible. onDispose restores 0.32 when the mode
            // changes or the dialog closes.
            dialogWindow.setDimAmount(if (mode == CandidatePhotoUiMode.COUNTDOWN) 0f else 0.32f)
            onDispose { dialogWindow.setDimAmount(0.32f) }
        }
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = if (mode == CandidatePhotoUiMode.COUNTDOWN) {
                Color.Transparent
            } else {
                MaterialTheme.colorScheme.surface
            },
        ) {
            // The state is passed as State holders rather than values, so the content reads and
            // writes the same objects this composable uses.
            CandidatePhotoSheetContent(
                employees = employees,
                flow = flow,
                onDismiss = { dismiss() },
                state = stateHolder,
                scope = scope,
                onQueue = onQueue,
                query = queryState,
                lastInteractionMs = lastInteractionState,
                capturedPhoto = capturedPhotoState,
                captureHint = captureHintState,
            )()
        }
    }
}
