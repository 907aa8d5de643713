/*
 * Unit checks of FaceApiScanViewModel's recording rules. A test Runtime serves a fixed employee
 * list, notes each id passed to record and returns a preset RecordResult. Both dispatchers are
 * Unconfined, so each onEvent runs to completion before the next line, and each model gets
 * ModelsReady when built. The tests cover stale generations, unknown and inactive employees, the
 * pause after a success, duplicates, and a terminal with no configuration.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.attendance.AttendanceType
import com.syrinor.hrcamnative.attendance.RecordResult
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.faceapi.FaceApiCommand
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentScheduler
import com.syrinor.hrcamnative.faceapi.FaceApiEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's rules with a stand-in runtime; the page itself is driven in FaceAttendanceTest. */
@RunWith(RobolectricTestRunner::class)
class FaceApiScanViewModelTest {
    private val descriptor = FloatArray(128) { 0.1f }
    private val ann = EmployeeEntity("101", 1, "Анна", faceApiDescriptor = descriptor, faceApiDescriptorPolicyVersion = 1)
    /**
     * status = 0 makes employee 102 the inactive case; it still has a descriptor, so only its
     * status can stop a record.
     */
    private val inactive = EmployeeEntity("102", 1, "Борис", status = 0, faceApiDescriptor = descriptor, faceApiDescriptorPolicyVersion = 1)

    private class Runtime(
        val employees: List<EmployeeEntity>, var answer: RecordResult,
        override val config: Flow<AppConfig> = flowOf(AppConfig("http://server", 1)),
    ) : FaceApiScanRuntime {
        val recorded = mutableListOf<String>()
        override fun observeEmployees(siteId: Int) = MutableStateFlow(employees)
        override fun observeFaceApiEnrolled(siteId: Int) =
            MutableStateFlow(employees.map { it.id to it.faceApiDescriptor!! })
        // Gives null for an id not in the list, such as 999.
        override suspend fun findEmployee(siteId: Int, employeeId: String) = employees.firstOrNull { it.id == employeeId }
        override suspend fun loadEnrollmentPhoto(job: FaceApiEnrollmentJob): String? = null
        override suspend fun saveFaceApiDescriptor(id: String, descriptor: FloatArray, sourceVersion: Int) = Unit
        override suspend fun markFaceApiDescriptorFailure(id: String, nowMs: Long, reason: String) = Unit
        override suspend fun record(employee: EmployeeEntity, siteId: Int, nowMs: Long, frameDataUrl: String?): RecordResult {
            recorded += employee.id
            return answer
        }
        override fun enqueueEventSync() = Unit
    }

    private fun model(runtime: Runtime) = FaceApiScanViewModel(
        runtime, FaceApiEnrollmentScheduler { true }, Dispatchers.Unconfined, Dispatchers.Unconfined,
    ).also { it.onEvent(FaceApiEvent.ModelsReady) }

    @Test
    fun onlyACurrentUnpausedRecognitionOfAnActiveEnrolledEmployeeRecords() {
        val runtime = Runtime(listOf(ann, inactive), RecordResult.Recorded(AttendanceType.ENTRY))
        val model = model(runtime)
        val generation = model.currentGeneration
        // Three recognitions to be ignored: one from the previous generation, one for an unknown
        // id, one for an inactive employee.
        model.onEvent(FaceApiEvent.Recognized("101", 0.2f, generation - 1, null))
        model.onEvent(FaceApiEvent.Recognized("999", 0.2f, generation, null))
        model.onEvent(FaceApiEvent.Recognized("102", 0.2f, generation, null))
        assertEquals(emptyList<String>(), runtime.recorded)
        assertEquals("КАМЕРА ПЕРЕЗАПУСКАЕТСЯ", model.uiState.value.status)

        // The first current recognition of employee 101 is recorded and pauses the model.
        model.onEvent(FaceApiEvent.Recognized("101", 0.2f, generation, null))
        // Paused until the overlay is over: a second recognition is ignored.
        model.onEvent(FaceApiEvent.Recognized("101", 0.2f, generation, null))
        assertEquals(listOf("101"), runtime.recorded)
        assertEquals(ScanOverlay.Success("Анна", AttendanceType.ENTRY), model.uiState.value.overlay)
    }

    @Test
    fun aDuplicateShowsItsOverlayWithoutTheSuccessSound() {
        val runtime = Runtime(listOf(ann), RecordResult.DuplicateIgnored)
        val model = model(runtime)
        val effects = mutableListOf<ScanEffect>()
        @Suppress("OPT_IN_USAGE")
        val collector = GlobalScope.launch(Dispatchers.Unconfined) { model.effects.collect { effects += it } }
        model.onEvent(FaceApiEvent.Recognized("101", 0.2f, model.currentGeneration, null))
        assertEquals(ScanOverlay.Duplicate("Анна"), model.uiState.value.overlay)
        // A DuplicateIgnored answer still shows the duplicate overlay but must not emit
        // PlaySuccess.
        assertTrue(effects.none { it == ScanEffect.PlaySuccess })
        collector.cancel()
    }

    @Test
    fun anUnconfiguredTerminalKeepsItsSetupPromptWhenTheModelsLoad() {
        // An empty URL with site 0 is the unconfigured case.
        val model = model(Runtime(listOf(ann), RecordResult.DuplicateIgnored, flowOf(AppConfig("", 0))))
        val commands = mutableListOf<FaceApiCommand>()
        @Suppress("OPT_IN_USAGE")
        val collector = GlobalScope.launch(Dispatchers.Unconfined) { model.commands.collect { commands += it } }
        assertEquals("СОЗДАЙТЕ QR МЕНЕДЖЕРА", model.uiState.value.status)
        // The setup prompt must stay after ModelsReady, and no Start command may reach the page.
        assertTrue(commands.toString(), commands.none { it is FaceApiCommand.Start })
        collector.cancel()
    }
}
