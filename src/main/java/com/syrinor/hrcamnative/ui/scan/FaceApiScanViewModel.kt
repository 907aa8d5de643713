/*
 * This ViewModel connects a command-driven face recognition page to the scan screen's UI state. It
 * follows runtime.config on stateDispatcher, resets enrollment on each change, and then either
 * hands off to a config handler or shows a setup prompt and sends Stop. Page events arrive through
 * onEvent and are filtered by a generation number, so events from an older session are ignored. A
 * recognition pauses scanning, looks up and records the employee on workDispatcher, shows an
 * overlay for a fixed time, and then restarts. Enrollment runs one scheduler job at a time; the
 * work coroutines shown here switch back to stateDispatcher before touching shared fields.
 */
package com.syrinor.hrcamnative.ui.scan

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syrinor.hrcamnative.attendance.RecordResult
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.faceapi.FaceApiCommand
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollment
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentScheduler
import com.syrinor.hrcamnative.faceapi.FaceApiEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * wallClockMs stamps attendance records, failure marks and scheduler decisions. workDispatcher
 * runs runtime calls, and stateDispatcher runs every change to the fields below.
 */
internal class FaceApiScanViewModel(
    internal val runtime: FaceApiScanRuntime,
    internal val enrollmentScheduler: FaceApiEnrollmentScheduler,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val stateDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    internal val wallClockMs: () -> Long = System::currentTimeMillis,
    private val elapsedRealtimeMs: () -> Long = SystemClock::elapsedRealtime,
) : ViewModel() {
    /**
     * Senders use trySend and never suspend; if the buffer is full or the channel is closed, the
     * command is silently dropped. Because receiveAsFlow fans out, each command reaches only one
     * collector.
     */
    private val commandsChannel = Channel<FaceApiCommand>(Channel.BUFFERED)
    val commands: Flow<FaceApiCommand> = commandsChannel.receiveAsFlow()

    internal val mutableUiState = MutableStateFlow(
        ScanUiState("ПОИСК ЛИЦА", "Посмотрите в камеру")
    )
    val uiState: StateFlow<ScanUiState> = mutableUiState.asStateFlow()

    /**
     * Only four effects are buffered for slow subscribers, and the oldest is dropped, so tryEmit
     * never fails. With no subscriber and no replay, an emitted effect is simply lost.
     */
    private val mutableEffects = MutableSharedFlow<ScanEffect>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val effects: SharedFlow<ScanEffect> = mutableEffects.asSharedFlow()

    /**
     * Incremented by publishSession. Events carry the generation they were produced under and are
     * compared through isCurrent.
     */
    var currentGeneration = 0L
        private set
    internal var currentConfig = AppConfig("", 0)
    internal var currentEmployees: List<EmployeeEntity> = emptyList()
    internal var currentDescriptors: List<Pair<String, FloatArray>> = emptyList()
    /**
     * True while a recognition is being recorded or its overlay is shown. Status events are
     * ignored and Start is withheld until it clears.
     */
    internal var recognitionPaused = false
    internal var modelsReady = false
    private var overlayClearJob: Job? = null
    internal var enrollmentLoadJob: Job? = null
    /**
     * At most one enrollment runs at a time. Its employeeId and sourceVersion are matched against
     * enrollment events.
     */
    internal var activeEnrollmentJob: FaceApiEnrollmentJob? = null

    init {
        viewModelScope.launch(stateDispatcher) {
            // distinctUntilChanged skips repeated configs, and collectLatest cancels the previous
            // block, including the handler's following, when a new config arrives.
            runtime.config
                .distinctUntilChanged()
                .collectLatest { config ->
                    currentConfig = config
                    // Clearing this first makes enrollment events from the old config fail the
                    // match in handleEnrollmentReady and handleEnrollmentFailed.
                    activeEnrollmentJob = null
                    enrollmentLoadJob?.cancel()
                    enrollmentScheduler.cancel()
                    if (config.configured) {
                        // Follows the site's employees and descriptors until the config changes.
                        ConfigChangeHandler(this@FaceApiScanViewModel)(config)
                    } else {
                        currentEmployees = emptyList()
                        currentDescriptors = emptyList()
                        recognitionPaused = false
                        mutableUiState.value = ScanUiState(
                            "СОЗДАЙТЕ QR МЕНЕДЖЕРА",
                            "Открыть сканер можно только с валидной сменной ссылкой"
                        )
                        // Without a valid config the recognizer is stopped, and ModelsReady will
                        // not restart it.
                        commandsChannel.trySend(FaceApiCommand.Stop)
                    }
                }
        }
    }

    fun onEvent(event: FaceApiEvent) {
        viewModelScope.launch(stateDispatcher) {
            when (event) {
                FaceApiEvent.ModelsReady -> {
                    modelsReady = true
                    // Without a config the setup prompt stays and the page is not started.
                    if (currentConfig.configured) {
                        // The order matters: show scanning, publish a fresh session with the
                        // current descriptors, then try to start an enrollment now that models can
                        // be used.
                        mutableUiState.value = scanningState()
                        publishSession()
                        scheduleEnrollmentIfNeeded()
                    }
                }

                is FaceApiEvent.NoFace -> {
                    if (event.generation.isCurrent() && !recognitionPaused) {
                        mutableUiState.value =
                            ScanUiState("ПОИСК ЛИЦА", "Посмотрите в камеру")
                    }
                }

                is FaceApiEvent.TooFar -> {
                    if (event.generation.isCurrent() && !recognitionPaused) {
                        mutableUiState.value =
                            ScanUiState("ПОДОЙДИТЕ БЛИЖЕ", "Лицо должно быть внутри рамки")
                        mutableEffects.tryEmit(ScanEffect.FaceActivity)
                    }
                }

                is FaceApiEvent.Scanning -> {
                    if (event.generation.isCurrent() && !recognitionPaused) {
                        mutableUiState.value = scanningState()
                    }
                }

                is FaceApiEvent.Motion -> {
                    if (event.generation.isCurrent() && !recognitionPaused) {
                        mutableEffects.tryEmit(ScanEffect.FaceActivity)
                    }
                }

                is FaceApiEvent.Recognized -> handleRecognized(event)
                is FaceApiEvent.EnrollmentReady -> handleEnrollmentReady(event)
                is FaceApiEvent.EnrollmentFailed -> handleEnrollmentFailed(event)

                is FaceApiEvent.RecoverableError -> {
                    // A null generation means the error is not tied to a session, so it resets the
                    // status whenever recognition is not paused.
                    if ((event.generation == null || event.generation.isCurrent()) &&
                        !recognitionPaused
                    ) {
                        mutableUiState.value = scanningState()
                    }
                }

                is FaceApiEvent.FatalError -> {
                    // Clearing modelsReady stops resumeScanning, the overlay timer and the
                    // rejection path from sending Start until the next ModelsReady.
                    modelsReady = false
                    mutableUiState.value = ScanUiState(
                        "КАМЕРА ПЕРЕЗАПУСКАЕТСЯ",
                        "Подождите несколько секунд"
                    )
                }
            }
        }
    }

    fun resumeScanning() {
        viewModelScope.launch(stateDispatcher) {
            if (modelsReady && !recognitionPaused && currentConfig.configured) {
                // The current generation is reused rather than incremented, so events already in
                // flight stay valid.
                commandsChannel.trySend(FaceApiCommand.Start(currentGeneration))
            }
        }
    }

    private fun handleRecognized(event: FaceApiEvent.Recognized) {
        // A second match that arrives while the first is being recorded is dropped here.
        if (recognitionPaused || !event.generation.isCurrent()) return
        val employeeId = event.employeeId
        // The id must still be in the descriptor list of the current session. If the employee left
        // the list after the session was published, the match is ignored.
        val hasCurrentDescriptor = currentDescriptors.any { it.first == employeeId }
        if (!hasCurrentDescriptor) return
        // Pausing before the launch means further Recognized events are rejected while the lookup
        // runs.
        recognitionPaused = true
        // siteId and generation are captured on the state dispatcher, so the work coroutine uses
        // the values from the moment of recognition.
        val siteId = currentConfig.siteId
        val generation = event.generation
        viewModelScope.launch(workDispatcher) {
            try {
                val employee = runtime.findEmployee(siteId, employeeId)
                // Only active employees (status 100) of the current site may be recorded
                if (employee == null ||
                    employee.siteId != siteId ||
                    employee.status != 100
                ) {
                    resumeAfterRejectedRecognition(generation)
                    return@launch
                }
                val result = runtime.record(
                    employee,
                    siteId,
                    wallClockMs(),
                    event.frameDataUrl
                )
                withContext(stateDispatcher) { publishRecordResult(employee, result) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                resumeAfterRejectedRecognition(generation)
            }
        }
    }

    private suspend fun resumeAfterRejectedRecognition(generation: Long) = withContext(stateDispatcher) {
        // A result for an older session leaves the pause flag and the UI alone.
        if (!generation.isCurrent()) return@withContext
        recognitionPaused = false
        if (modelsReady) commandsChannel.trySend(FaceApiCommand.Start(currentGeneration))
        mutableUiState.value = ScanUiState(
            "КАМЕРА ПЕРЕЗАПУСКАЕТСЯ",
            "Данные сотрудника изменились. Попробуйте ещё раз."
        )
    }

    internal fun publishRecordResult(employee: EmployeeEntity, result: RecordResult) {
        val playSuccess = result is RecordResult.Recorded
        // Only Recorded plays the success sound and triggers a sync enqueue. DuplicateIgnored
        // shows an overlay only.
        val overlay = when (result) {
            is RecordResult.Recorded -> ScanOverlay.Success(employee.name, result.type)
            RecordResult.DuplicateIgnored -> ScanOverlay.Duplicate(employee.name)
        }
        mutableUiState.value = when (overlay) {
            // The when above never produces None.
            ScanOverlay.None -> error("Unreachable")
            is ScanOverlay.Success -> ScanUiState("OK: ${employee.name}", overlay = overlay)
            is ScanOverlay.Duplicate -> ScanUiState(
                "УЖЕ ПРИНЯТО",
                "Повторная отметка не нужна",
                overlay = overlay
            )
        }
        if (playSuccess) {
            mutableEffects.tryEmit(ScanEffect.PlaySuccess)
            // A failure while enqueuing the sync is swallowed, so the overlay timer below still
            // runs.
            runCatching { runtime.enqueueEventSync() }
        }
        // Only the latest overlay's timer may resume scanning; earlier timers are cancelled.
        overlayClearJob?.cancel()
        overlayClearJob = viewModelScope.launch(stateDispatcher) {
            delay(OVERLAY_DURATION_MS)
            // The state is replaced only if this overlay is still shown. Recognition then unpauses
            // and Start is sent after 1,500 ms either way.
            if (mutableUiState.value.overlay == overlay) mutableUiState.value = scanningState()
            recognitionPaused = false
            if (modelsReady) commandsChannel.trySend(FaceApiCommand.Start(currentGeneration))
        }
    }

    private fun handleEnrollmentReady(event: FaceApiEvent.EnrollmentReady) {
        // Events are acted on only when a job is active and both employeeId and sourceVersion
        // match; anything else is a stale result.
        val job = activeEnrollmentJob ?: return
        if (job.employeeId == event.employeeId && job.sourceVersion == event.sourceVersion) {
            // The stored descriptor reaches the recognizer through the site's descriptor flow,
            // which publishes a new session.
            viewModelScope.launch(workDispatcher) { handleEnrollmentReadyBody(event, job) }
        }
    }

    private fun handleEnrollmentFailed(event: FaceApiEvent.EnrollmentFailed) {
        val job = activeEnrollmentJob ?: return
        if (job.employeeId == event.employeeId && job.sourceVersion == event.sourceVersion) {
            viewModelScope.launch(workDispatcher) {
                runtime.markFaceApiDescriptorFailure(
                    id = event.employeeId,
                    nowMs = wallClockMs(),
                    reason = event.reason.ifBlank { "enrollment_error" }
                )
                withContext(stateDispatcher) { completeEnrollment(job) }
            }
        }
    }

    internal fun completeEnrollment(job: FaceApiEnrollmentJob) {
        enrollmentScheduler.complete(job)
        // The slot is cleared only if it still holds this job. A config change may already have
        // cleared it or replaced it.
        if (activeEnrollmentJob == job) activeEnrollmentJob = null
    }

    internal fun scheduleEnrollmentIfNeeded() {
        // A new job is not taken while another is active or its photo is still loading.
        if (!modelsReady || activeEnrollmentJob != null) return
        if (enrollmentLoadJob?.isActive == true) return
        // A null from the scheduler means nothing is due, so no job is started.
        val job = enrollmentScheduler.next(
            employees = currentEmployees,
            serverUrl = currentConfig.serverUrl,
            nowMs = wallClockMs()
        ) ?: return
        activeEnrollmentJob = job
        enrollmentLoadJob = viewModelScope.launch(workDispatcher) {
            val photo = runtime.loadEnrollmentPhoto(job)
            // A missing photo is recorded as photo_unavailable and the job is completed, which
            // frees the slot.
            if (photo == null) {
                runtime.markFaceApiDescriptorFailure(
                    job.employeeId,
                    wallClockMs(),
                    "photo_unavailable"
                )
                withContext(stateDispatcher) { completeEnrollment(job) }
                return@launch
            }
            withContext(stateDispatcher) { scheduleEnrollmentPhotoBody(job, photo) }
        }
    }

    // A new generation makes events from earlier sessions stale
    internal fun publishSession() {
        // For example, going from generation 3 to 4 makes any later event tagged 3 fail isCurrent.
        currentGeneration += 1L
        val generation = currentGeneration
        // The channel keeps order, so the recognizer receives the descriptor set before the Start
        // for the same generation.
        emitCommand(
            FaceApiCommand.ReplaceEnrollment(
                generation,
                currentDescriptors.map { (id, vector) -> FaceApiEnrollment(id, vector) }
            )
        )
        // While a recognition is paused, Start comes later from the overlay timer or the rejection
        // path.
        if (!recognitionPaused) {
            emitCommand(FaceApiCommand.Start(generation))
        }
    }

    internal fun emitCommand(command: FaceApiCommand) {
        commandsChannel.trySend(command)
    }

    private fun Long.isCurrent(): Boolean = this == currentGeneration

    internal fun scanningState(): ScanUiState =
        ScanUiState("СКАНИРУЕМ", "Смотрим ещё раз")

    override fun onCleared() {
        // Stop is queued before close; elements already buffered in a closed channel can still be
        // received, so a collector can still see it.
        commandsChannel.trySend(FaceApiCommand.Stop)
        commandsChannel.close()
        super.onCleared()
    }

    internal companion object {
        const val OVERLAY_DURATION_MS = 1_500L

        /**
         * Pairs are compared in order, and each FloatArray by content, because Pair equality would
         * compare arrays by identity. The same ids in a different order return false.
         */
        fun sameDescriptors(
            left: List<Pair<String, FloatArray>>,
            right: List<Pair<String, FloatArray>>
        ): Boolean {
            if (left.size != right.size) return false
            return left.indices.all { index ->
                left[index].first == right[index].first &&
                    left[index].second.contentEquals(right[index].second)
            }
        }
    }
}
