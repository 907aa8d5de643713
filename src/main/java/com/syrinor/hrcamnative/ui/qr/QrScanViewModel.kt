/*
 * Runs QR attendance scanning one camera frame at a time: tryAcquireFrame hands out a lease, then
 * the same lease goes to processFrame or cancelFrame. Accepted text goes to processAttendance off
 * the state dispatcher, and the result is shown as UI state on the state dispatcher. The state is
 * reset to empty 1.5 s later. The lease and processing references are shared by every path, and
 * each non-null lease set is paired with one recognitionWorkGate beginFrame and one endFrame when
 * it is cleared.
 */
package com.syrinor.hrcamnative.ui.qr

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syrinor.hrcamnative.attendance.AttendanceType
import com.syrinor.hrcamnative.qr.QrAttendanceResult
import com.syrinor.hrcamnative.qr.QrAttendanceService
import com.syrinor.hrcamnative.sync.RecognitionWorkGate
import com.syrinor.hrcamnative.ui.scan.ScanOverlay
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QrScanViewModel(
    private val processAttendance: suspend (String, Int, Long) -> QrAttendanceResult,
    private val siteId: () -> Int,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val stateDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val elapsedRealtimeMs: () -> Long = SystemClock::elapsedRealtime,
    private val recognitionWorkGate: RecognitionWorkGate = RecognitionWorkGate.processWide,
) : ViewModel() {

    constructor(
        service: QrAttendanceService,
        siteId: () -> Int,
        processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
        stateDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
        elapsedRealtimeMs: () -> Long = SystemClock::elapsedRealtime,
        recognitionWorkGate: RecognitionWorkGate = RecognitionWorkGate.processWide,
    ) : this(service::process, siteId, processingDispatcher, stateDispatcher, elapsedRealtimeMs, recognitionWorkGate)

    /**
     * Non-null from acquire until the frame is cancelled, finishes processing or the model is
     * cleared; while set, no new frame is leased.
     */
    private val lease = AtomicReference<QrFrameLease?>(null)
    /**
     * Set only once a non-null raw string is accepted, so cancelFrame cannot release a frame whose
     * coroutine is still running.
     */
    private val processing = AtomicReference<QrFrameLease?>(null)
    /**
     * Elapsed-realtime deadline in ms; 0 never blocks because elapsed realtime is not negative.
     */
    private val cooldownUntil = AtomicLong(0L)
    private var clearJob: Job? = null

    private val _uiState = MutableStateFlow(QrScanUiState())

    val uiState: StateFlow<QrScanUiState> = _uiState.asStateFlow()

    /**
     * Two spare slots let tryEmit from publish succeed without suspending; when they are full, the
     * effect is dropped.
     */
    private val _effects = MutableSharedFlow<QrScanEffect>(extraBufferCapacity = 2)

    val effects: SharedFlow<QrScanEffect> = _effects.asSharedFlow()

    fun tryAcquireFrame(): QrFrameLease? {
        // Example: a Recorded result at 10_000 sets 11_500, so a call at 11_000 returns null.
        if (elapsedRealtimeMs() < cooldownUntil.get()) return null
        val frame = QrFrameLease()
        // compareAndSet lets only one caller win, so beginFrame runs once per lease.
        if (lease.compareAndSet(null, frame)) {
            recognitionWorkGate.beginFrame()
            return frame
        }
        return null
    }

    fun processFrame(frame: QrFrameLease, raw: String?) {
        // A lease that is stale or from a cancelled frame is ignored.
        if (lease.get() !== frame) return

        // Null means nothing was decoded, so the lease is released right away.
        if (raw == null) {
            cancelFrame(frame)
            return
        }

        // A repeated call for a frame already being processed stops here.
        if (!processing.compareAndSet(null, frame)) return

        viewModelScope.launch(processingDispatcher) {
            try {
                // Blank text skips the service, and publish(null) then shows the not-recognized
                // error.
                val result = if (raw.isBlank()) null
                             else processAttendance(raw, siteId(), elapsedRealtimeMs())
                withContext(stateDispatcher) { publish(result) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                withContext(stateDispatcher) { showError("Ошибка сканирования") }
            } finally {
                // Processing is cleared first; the lease is released only if it is still this
                // frame, so an earlier onCleared does not lead to a second endFrame.
                processing.compareAndSet(frame, null)
                if (lease.compareAndSet(frame, null)) {
                    recognitionWorkGate.endFrame()
                }
            }
        }
    }

    fun cancelFrame(frame: QrFrameLease) {
        // While the frame is processing, its finally block owns the release.
        if (processing.get() === frame) return
        if (lease.compareAndSet(frame, null)) {
            recognitionWorkGate.endFrame()
        }
    }

    private fun publish(result: QrAttendanceResult?) {
        when (result) {
            is QrAttendanceResult.Recorded -> {
                val label = if (result.type == AttendanceType.ENTRY) "ВХОД" else "ВЫХОД"
                _uiState.value = QrScanUiState(
                    status = "ОТМЕТКА ПРИНЯТА",
                    helper = "$label · ${result.employeeName}",
                    overlay = ScanOverlay.Success(
                        name = result.employeeName,
                        type = result.type,
                    ),
                )
                _effects.tryEmit(QrScanEffect.PlaySuccess)
                // Only Recorded and Duplicate results block new frames for 1.5 s; errors leave
                // scanning open.
                cooldownUntil.set(elapsedRealtimeMs() + 1_500)
                scheduleClear(1_500)
            }

            is QrAttendanceResult.Duplicate -> {
                _uiState.value = QrScanUiState(
                    status = "УЖЕ ОТМЕЧЕНО",
                    helper = result.employeeName,
                    overlay = ScanOverlay.Duplicate(result.employeeName),
                )
                cooldownUntil.set(elapsedRealtimeMs() + 1_500)
                scheduleClear(1_500)
            }

            // Named failures get their own message, and any other result, including null, gets the
            // generic one.
            QrAttendanceResult.Expired -> showError("QR-код устарел")
            QrAttendanceResult.InvalidSignature -> showError("Недействительный QR-код")
            QrAttendanceResult.AlreadyUsed -> showError("QR-код уже использован")
            QrAttendanceResult.WrongSite -> showError("Сотрудник не на этом объекте")
            QrAttendanceResult.TimeSyncRequired -> showError("Синхронизируйте время")
            else -> showError("QR-код не распознан")
        }

    }

    private fun showError(message: String) {
        _uiState.value = QrScanUiState(error = message)
        scheduleClear(1_500)
    }

    private fun scheduleClear(ms: Long) {
        // A newer state cancels the pending reset, so it stays on screen for the full delay.
        clearJob?.cancel()
        clearJob = viewModelScope.launch(stateDispatcher) {
            delay(ms)
            _uiState.value = QrScanUiState()
        }
    }

    /**
     * An in-flight job is cancelled with viewModelScope; its finally then finds the lease already
     * null and skips endFrame.
     */
    override fun onCleared() {
        clearJob?.cancel()
        processing.set(null)
        if (lease.getAndSet(null) != null) {
            recognitionWorkGate.endFrame()
        }
        super.onCleared()
    }
}
