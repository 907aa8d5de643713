/*
 * Gates camera frames through a single-slot lease, runs detection and recognition on a background
 * dispatcher, and publishes UI state and one-shot effects on the state dispatcher. A caller must
 * get a lease from tryAcquireFrame, then either hand it to processFrame or release it with
 * cancelFrame. Each distinct runtime config bumps a site generation, and enrollment snapshots
 * carry that generation, so work begun under an older config is dropped and the coordinator
 * session is reset. A lease-less camera error bumps a separate failure generation, so outstanding
 * leases can no longer publish; the next successful acquire clears the unavailable flag.
 */
package com.syrinor.hrcamnative.ui.scan

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syrinor.hrcamnative.attendance.RecordResult
import com.syrinor.hrcamnative.ml.DetectionStage
import com.syrinor.hrcamnative.ml.FrameProcessingCoordinator
import com.syrinor.hrcamnative.ml.MatchDecision
import com.syrinor.hrcamnative.ml.RecognitionResult
import com.syrinor.hrcamnative.sync.RecognitionWorkGate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn

/**
 * Time comes from injected functions: the elapsed-realtime clock drives coordinator timing and UI
 * events, and the wall clock only stamps recorded attendance.
 */
class ScanViewModel(
    private val engine: ScanRecognitionEngine,
    internal val runtime: ScanRuntime,
    private val coordinator: FrameProcessingCoordinator = FrameProcessingCoordinator(),
    private val uxController: ScanUxController = ScanUxController(),
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val stateDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val wallClockMs: () -> Long = { System.currentTimeMillis() },
    private val elapsedRealtimeMs: () -> Long = { SystemClock.elapsedRealtime() }
) : ViewModel() {
    // At most one frame is in flight. tryAcquireFrame moves Idle to Acquired, processFrame moves
    // Acquired to Processing, and the launched job's finally or cancelFrame moves it back to Idle.
    private sealed interface FrameState {
        data object Idle : FrameState
        data class Acquired(val lease: FrameLease) : FrameState
        data class Processing(val lease: FrameLease) : FrameState
    }

    // compareAndSet compares references, not data-class equality, so each transition must pass the
    // exact instance stored earlier; Idle is a singleton object, so it always matches.
    private val frameState = AtomicReference<FrameState>(FrameState.Idle)
    // Held while a lease is stamped and while a camera failure bumps the generation, so the
    // generation and the unavailable flag always change together.
    private val cameraAvailabilityLock = Any()
    private val cameraFailureGeneration = AtomicLong(0)
    private val cameraUnavailable = AtomicBoolean(false)
    // Starts with the controller's NoFace rendering at time 0.
    private val _uiState = MutableStateFlow(uxController.onRecognition(ScanRecognitionEvent.NoFace, 0L))
    val uiState: StateFlow<ScanUiState> = _uiState.asStateFlow()
    // There is no replay, so late collectors never see old effects, and with DROP_OLDEST tryEmit
    // always succeeds and never suspends.
    private val _effects = MutableSharedFlow<ScanEffect>(
        replay = 0,
        extraBufferCapacity = 2,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val effects: SharedFlow<ScanEffect> = _effects.asSharedFlow()
    // Null until the first ensureSiteSession call; it then records which site generation the
    // coordinator session belongs to.
    private var coordinatorSiteGeneration: Long? = null
    private var overlayClearJob: Job? = null

    private data class SiteContext(
        val siteId: Int,
        val generation: Long
    ) {
        fun withFaces(faces: List<Pair<String, FloatArray>>): SiteEnrollmentSnapshot =
            SiteEnrollmentSnapshot(siteId, generation, faces)
    }

    // scan emits its seed first and drop(1) removes it, so the first real config gets generation 1
    // and initialValue 0 stands until then. distinctUntilChanged compares whole configs, so a
    // change that keeps the siteId still bumps the generation: site 5, site 5 with other settings,
    // then site 7 give generations 1, 2, 3.
    private val siteContext: StateFlow<SiteContext> =
        runtime.config
            .distinctUntilChanged()
            .scan(SiteContext(UNCONFIGURED_SITE_ID, 0L)) { context, config ->
                SiteContext(config.siteId, context.generation + 1L)
            }
            .drop(1)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = SiteContext(UNCONFIGURED_SITE_ID, 0L)
            )
    // flatMapLatest cancels the previous site's observation when the context changes. An
    // unconfigured site yields an empty face list, and every snapshot carries its context's
    // generation so it can be matched against siteContext.
    val enrolled: StateFlow<SiteEnrollmentSnapshot> =
        siteContext
            .flatMapLatest { context ->
                if (context.siteId == UNCONFIGURED_SITE_ID) {
                    flowOf(context.withFaces(emptyList()))
                } else {
                    runtime.observeEnrolled(context.siteId).map { faces ->
                        context.withFaces(faces)
                    }
                }
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = SiteEnrollmentSnapshot(UNCONFIGURED_SITE_ID, 0L, emptyList())
            )

    // Returns a lease only if the slot was Idle and the coordinator allows analysis at nowMs.
    // Acquiring clears cameraUnavailable, so a working frame after a camera failure re-enables
    // publishing.
    fun tryAcquireFrame(
        nowMs: Long = elapsedRealtimeMs()
    ): FrameLease? {
        val acquired: FrameState.Acquired
        synchronized(cameraAvailabilityLock) {
            val lease = FrameLease(cameraFailureGeneration.get())
            acquired = FrameState.Acquired(lease)
            if (!frameState.compareAndSet(FrameState.Idle, acquired)) {
                return null
            }
            cameraUnavailable.set(false)
        }
        val lease = acquired.lease
        // The session is synced before shouldAnalyze, so throttling is judged against the current
        // site's session.
        ensureSiteSession(currentEnrollmentSnapshot())
        if (coordinator.shouldAnalyze(nowMs)) {
            return lease
        }
        // Uses the same Acquired instance, so if cancelFrame already released the slot this does
        // nothing.
        frameState.compareAndSet(acquired, FrameState.Idle)
        return null
    }

    // Only the lease currently in the Acquired state may proceed; stale or foreign leases return
    // silently. The state moves to Processing before the job launches, so a second call with the
    // same lease is rejected.
    fun processFrame(
        lease: FrameLease,
        frame: Bitmap,
        nowMs: Long = elapsedRealtimeMs()
    ) {
        val acquired = frameState.get() as? FrameState.Acquired ?: return
        if (acquired.lease !== lease) return
        val analyzing = FrameState.Processing(lease)
        if (!frameState.compareAndSet(acquired, analyzing)) return

        // The matching endFrame runs in the finally block, so every frame that gets here is
        // counted exactly once.
        RecognitionWorkGate.processWide.beginFrame()
        // ATOMIC: a coroutine cancelled before it starts still runs, so its finally ends the frame.
        viewModelScope.launch(processingDispatcher, CoroutineStart.ATOMIC) {
            try {
                // The snapshot is taken once per frame. Recognition uses these faces even if
                // enrolled updates meanwhile, and the staleness checks compare it with
                // siteContext.
                val enrollment = currentEnrollmentSnapshot()
                ensureSiteSession(enrollment)
                val detection = engine.detect(frame)
                if (detection != null) {
                    // FaceActivity fires as soon as any face is detected, before the staleness
                    // check and the coordinator's decision.
                    publishEffect(ScanEffect.FaceActivity, lease)
                }
                if (discardIfStale(enrollment)) return@launch
                val decision = coordinator.onDetection(detection?.observation, nowMs)
                if (decision.resetRecognitionState) engine.resetAttempt()
                when (decision.stage) {
                    DetectionStage.NO_FACE -> publish(ScanRecognitionEvent.NoFace, nowMs, lease)
                    DetectionStage.TOO_FAR -> publish(ScanRecognitionEvent.TooFar, nowMs, lease)
                    // Nothing is published here, so the status and overlay from the last success
                    // stay on screen.
                    DetectionStage.POST_SUCCESS -> Unit
                    DetectionStage.STABILIZING,
                    DetectionStage.WAITING -> publish(ScanRecognitionEvent.FaceDetected, nowMs, lease)
                    DetectionStage.FAILURE_COOLDOWN -> publish(ScanRecognitionEvent.Unknown, nowMs, lease)
                    DetectionStage.RECOGNIZE -> {
                        // If detection were null, requireNotNull would throw
                        // IllegalArgumentException, which the Exception branch turns into an Error
                        // event.
                        val result = engine.recognize(frame, requireNotNull(detection), enrollment)
                        handleRecognitionResult(result, frame, nowMs, enrollment, lease)
                    }
                }
            } catch (error: CancellationException) {
                // Rethrowing keeps scope cancellation from being reported as a recognition Error.
                throw error
            } catch (_: Exception) {
                coordinator.onFailure(nowMs)
                engine.resetAttempt()
                publish(ScanRecognitionEvent.Error, nowMs, lease)
            } catch (_: LinkageError) {
                coordinator.onFailure(nowMs)
                engine.resetAttempt()
                publish(ScanRecognitionEvent.Error, nowMs, lease)
            } finally {
                // Releases the slot only if it still holds this Processing instance.
                frameState.compareAndSet(analyzing, FrameState.Idle)
                RecognitionWorkGate.processWide.endFrame()
            }
        }
    }

    // Only an Acquired lease can be cancelled, never one in Processing. The loop retries if the
    // state changes between the read and the compareAndSet.
    fun cancelFrame(lease: FrameLease) {
        while (true) {
            val current = frameState.get()
            if (current !is FrameState.Acquired || current.lease !== lease) return
            if (frameState.compareAndSet(current, FrameState.Idle)) return
        }
    }

    // With a lease, this is a per-frame error: the lease is released and Error is shown if the
    // lease is still current. Without a lease, the failure is camera-wide: it invalidates every
    // outstanding lease, marks the camera unavailable, stops the overlay timer and shows
    // CameraUnavailable even over an overlay.
    fun onCameraError(lease: FrameLease?) {
        if (lease != null) {
            viewModelScope.launch(stateDispatcher) {
                cancelFrame(lease)
                publishOnState(ScanRecognitionEvent.Error, elapsedRealtimeMs(), lease)
            }
            return
        }
        viewModelScope.launch(stateDispatcher) {
            synchronized(cameraAvailabilityLock) {
                cameraFailureGeneration.incrementAndGet()
                cameraUnavailable.set(true)
                overlayClearJob?.cancel()
                overlayClearJob = null
                _uiState.value = uxController.onRecognition(
                    ScanRecognitionEvent.CameraUnavailable,
                    elapsedRealtimeMs()
                )
            }
        }
    }

    // Resolves the current site snapshot itself and publishes without a frame lease.
    internal suspend fun handleRecognitionResult(
        result: RecognitionResult,
        frame: Bitmap,
        nowMs: Long
    ) {
        // With a null lease, only the cameraUnavailable flag can block publishing.
        val enrollment = currentEnrollmentSnapshot()
        ensureSiteSession(enrollment)
        handleRecognitionResult(result, frame, nowMs, enrollment, null)
    }

    // Unknown and Spoof start the coordinator's failure cooldown and reset the engine attempt.
    // NeedBlink only informs the coordinator, and NoFace and TooFar are shown without touching the
    // coordinator.
    private suspend fun handleRecognitionResult(
        result: RecognitionResult,
        frame: Bitmap,
        nowMs: Long,
        enrollment: SiteEnrollmentSnapshot,
        lease: FrameLease?
    ) {
        if (discardIfStale(enrollment)) return
        when (result) {
            RecognitionResult.NoFace -> publish(ScanRecognitionEvent.NoFace, nowMs, lease)
            RecognitionResult.TooFar -> publish(ScanRecognitionEvent.TooFar, nowMs, lease)
            RecognitionResult.Unknown -> {
                coordinator.onFailure(nowMs)
                engine.resetAttempt()
                publish(ScanRecognitionEvent.Unknown, nowMs, lease)
            }
            RecognitionResult.Spoof -> {
                coordinator.onFailure(nowMs)
                engine.resetAttempt()
                publish(ScanRecognitionEvent.Spoof, nowMs, lease)
            }
            RecognitionResult.NeedBlink -> {
                coordinator.onNeedBlink(nowMs)
                publish(ScanRecognitionEvent.NeedBlink, nowMs, lease)
            }
            is RecognitionResult.Recognized -> handleMatch(result.label, frame, nowMs, enrollment, lease)
        }
    }

    private suspend fun handleMatch(
        label: String,
        frame: Bitmap,
        nowMs: Long,
        enrollment: SiteEnrollmentSnapshot,
        lease: FrameLease?
    ) {
        // The coordinator decides whether this label has been seen enough times. While it awaits
        // confirmation, the UI shows only FaceDetected.
        when (coordinator.onMatch(label, nowMs)) {
            MatchDecision.Rejected -> {
                engine.resetAttempt()
                publish(ScanRecognitionEvent.Unknown, nowMs, lease)
            }

            is MatchDecision.AwaitingConfirmation ->
                publish(ScanRecognitionEvent.FaceDetected, nowMs, lease)

            is MatchDecision.Confirmed ->
                recordConfirmed(label, frame, nowMs, enrollment, lease)
        }
    }

    // The site is checked for staleness again after each runtime lookup, because the config can
    // change meanwhile.
    private suspend fun recordConfirmed(
        label: String,
        frame: Bitmap,
        nowMs: Long,
        enrollment: SiteEnrollmentSnapshot,
        lease: FrameLease?
    ) {
        // Checks the camera generation on the state dispatcher before any storage work starts.
        if (!canContinue(lease)) return
        if (discardIfStale(enrollment)) return
        val employee = runtime.findEmployee(enrollment.siteId, label)
        if (discardIfStale(enrollment)) return
        // A missing employee, or one whose site differs from the snapshot's, counts as a failed
        // attempt and shows Error.
        if (employee == null || employee.siteId != enrollment.siteId) {
            coordinator.onFailure(nowMs)
            engine.resetAttempt()
            publish(ScanRecognitionEvent.Error, nowMs, lease)
            return
        }
        if (discardIfStale(enrollment)) return
        val result = runtime.record(
            employee,
            enrollment.siteId,
            wallClockMs(),
            frame
        )
        val published = when (result) {
            is RecordResult.Recorded ->
                publishRecorded(
                    employee.name,
                    ScanOverlay.Success(employee.name, result.type),
                    nowMs,
                    lease
                )

            RecordResult.DuplicateIgnored ->
                publishDuplicate(
                    ScanOverlay.Duplicate(employee.name),
                    nowMs,
                    lease
                )
        }
        // If the lease was invalidated before the result could be shown, the coordinator is not
        // marked accepted.
        if (!published) return
        coordinator.markAccepted(nowMs)
        // Only a newly recorded event needs to be synced.
        if (result is RecordResult.Recorded) {
            // runCatching keeps a sync-scheduling failure from turning an already stored record
            // into an error.
            runCatching { runtime.enqueueEventSync() }
        }
    }

    private suspend fun publish(
        event: ScanRecognitionEvent,
        nowMs: Long,
        lease: FrameLease? = null
    ) {
        // All _uiState writes and overlay checks run on the state dispatcher, so they never
        // interleave.
        withContext(stateDispatcher) {
            publishOnState(event, nowMs, lease)
        }
    }

    private fun publishOnState(
        event: ScanRecognitionEvent,
        nowMs: Long,
        lease: FrameLease?
    ) {
        if (!canPublishOnState(lease)) return
        // Ordinary events are dropped while an overlay is visible, so a success or duplicate
        // overlay stays up for OVERLAY_DURATION_MS.
        if (_uiState.value.overlay != ScanOverlay.None) return
        _uiState.value = uxController.onRecognition(event, nowMs)
    }

    private suspend fun publishEffect(effect: ScanEffect, lease: FrameLease?) {
        withContext(stateDispatcher) {
            if (canPublishOnState(lease)) _effects.tryEmit(effect)
        }
    }

    private suspend fun publishRecorded(
        label: String,
        overlay: ScanOverlay.Success,
        nowMs: Long,
        lease: FrameLease?
    ): Boolean = withContext(stateDispatcher) {
        // Unlike publishOnState, this skips the overlay check, so a new success replaces any
        // overlay. It returns false only when the lease is no longer valid.
        if (!canPublishOnState(lease)) return@withContext false
        // The status is overridden with the employee's name, which is passed in as label.
        _uiState.value = uxController.onRecognition(ScanRecognitionEvent.Recognized, nowMs).copy(
            status = "OK: $label",
            overlay = overlay
        )
        _effects.tryEmit(ScanEffect.PlaySuccess)
        clearOverlayAfterDelayOnState(overlay)
        true
    }

    private suspend fun publishDuplicate(
        overlay: ScanOverlay.Duplicate,
        nowMs: Long,
        lease: FrameLease?
    ): Boolean = withContext(stateDispatcher) {
        if (!canPublishOnState(lease)) return@withContext false
        // Same as publishRecorded, but with no success sound and the controller's own status text.
        _uiState.value = uxController.onRecognition(ScanRecognitionEvent.Duplicate, nowMs).copy(
            overlay = overlay
        )
        clearOverlayAfterDelayOnState(overlay)
        true
    }

    // Lets the background path check lease validity under the same thread rules as publishing.
    private suspend fun canContinue(lease: FrameLease?): Boolean =
        withContext(stateDispatcher) { canPublishOnState(lease) }

    // A lease taken before the last camera failure may no longer publish.
    private fun canPublishOnState(lease: FrameLease?): Boolean =
        !cameraUnavailable.get() &&
            (lease == null || lease.cameraFailureGeneration == cameraFailureGeneration.get())

    // enrolled can lag siteContext after a config change until the new observation emits. On a
    // mismatch, the current context is returned with no faces, so an older site's faces are never
    // used: context (7, 2) with enrolled (5, 1) gives (7, 2, empty).
    private fun currentEnrollmentSnapshot(): SiteEnrollmentSnapshot {
        val context = siteContext.value
        val enrollment = enrolled.value
        return if (
            enrollment.siteId == context.siteId &&
            enrollment.generation == context.generation
        ) {
            enrollment
        } else {
            context.withFaces(emptyList())
        }
    }

    // The first call only records the generation. Any later change of generation resets the
    // coordinator session and the engine attempt.
    private fun ensureSiteSession(enrollment: SiteEnrollmentSnapshot) {
        val previousGeneration = coordinatorSiteGeneration
        when {
            previousGeneration == null -> coordinatorSiteGeneration = enrollment.generation
            previousGeneration != enrollment.generation -> {
                coordinator.resetSession()
                engine.resetAttempt()
                coordinatorSiteGeneration = enrollment.generation
            }
        }
    }

    // Returns true when the snapshot's site or generation is no longer current, and resyncs the
    // session to the current generation so the next frame starts clean.
    private fun discardIfStale(enrollment: SiteEnrollmentSnapshot): Boolean {
        val context = siteContext.value
        if (
            context.siteId == enrollment.siteId &&
            context.generation == enrollment.generation
        ) return false
        ensureSiteSession(context.withFaces(emptyList()))
        return true
    }

    // Only one overlay timer exists, and a new overlay cancels the old timer. The overlay is
    // cleared only if it still equals the one scheduled, so a newer overlay is never removed
    // early.
    private fun clearOverlayAfterDelayOnState(overlay: ScanOverlay) {
        overlayClearJob?.cancel()
        overlayClearJob = viewModelScope.launch(stateDispatcher) {
            delay(OVERLAY_DURATION_MS)
            val current = _uiState.value
            if (current.overlay == overlay) {
                _uiState.value = current.copy(overlay = ScanOverlay.None)
            }
        }
    }

    override fun onCleared() {
        // Releases the recognition engine once the view model is cleared.
        engine.close()
        super.onCleared()
    }

    private companion object {
        const val OVERLAY_DURATION_MS = 1_500L
        /**
         * Marks the unconfigured state, used before any config arrives and in the initial empty
         * snapshot.
         */
        const val UNCONFIGURED_SITE_ID = -1
    }
}
