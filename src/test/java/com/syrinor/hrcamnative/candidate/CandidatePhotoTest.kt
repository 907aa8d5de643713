/*
 * Covers the candidate photo feature at three levels: an end-to-end run from an approved terminal
 * through the UI to the photo the server stores, the CandidatePhotoFlow state machine fed actions
 * directly, and the pure search, capture and timeout rules. The end-to-end run needs the terminal
 * registered and approved before the activity starts. It also points the camera at a folder of
 * frames through a system property, which it clears at the end.
 */
package com.syrinor.hrcamnative.candidate

import com.syrinor.hrcamnative.MainActivity
import com.syrinor.hrcamnative.configure
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.host.AppStart.Companion.screenTexts
import com.syrinor.hrcamnative.host.AppStart.Companion.tap
import com.syrinor.hrcamnative.host.AppStart.Companion.type
import com.syrinor.hrcamnative.host.DeviceHost
import com.syrinor.hrcamnative.pumpUntil
import com.syrinor.hrcamnative.startServer
import com.syrinor.hrcamnative.testPhoto
import com.syrinor.hrcamnative.ui.admin.CheckEnrollmentStatus
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoUiPolicy
import java.io.File
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CandidatePhotoTest {
    @Test
    fun aPersonWithoutAPhotoSendsOneTheServerKeeps() {
        val context = DeviceHost.install()
        val server = startServer("""[{"id":103,"siteId":1,"name":"Мария Иванова"},{"id":104,"siteId":1,"name":"Олег Петров"}]""")
        configure(context, server, 1)
        // Each call runs one enrollment status check with the stored config; the first registers
        // the terminal so the server has a connection to approve, and the second reads the
        // approval back.
        val check = {
            runBlocking { CheckEnrollmentStatus(TerminalEnrollmentStore(context), context, AppConfigStore(context).config.first(), false)(this) }
        }
        check()
        URL("${server.url}/admin/terminals/${server.terminals.single().connectionId}/approve").readText()
        check()
        // The camera shows one face.
        val frames = File(context.cacheDir, "frames").apply { mkdirs() }
        testPhoto("astronaut.png").copyTo(File(frames, "1.png"))
        // The camera takes its frames from the folder this property names; the single-face photo
        // is what lets capture go ahead.
        System.setProperty("camera.frames", frames.path)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        pumpUntil { "Добавить меня" in screenTexts() }
        tap("Добавить меня")
        // Two partial words; only "Мария Иванова" of the two server employees contains both.
        type("Имя или фамилия", "мар ив")
        tap("Мария Иванова")
        pumpUntil { "Проверьте фото" in screenTexts() }
        tap("Отправить")
        pumpUntil { "Готово" in screenTexts() }
        // The upload worker sends it signed; the server checked the signature and the digest.
        pumpUntil { server.candidatePhotos.isNotEmpty() }
        assertEquals("103", server.candidatePhotos.single()["employeeId"].asString)
        // Waiting for an empty local queue too confirms the submission row was marked uploaded,
        // not just that the server received the photo.
        pumpUntil { runBlocking { AppDatabase.get(context).candidatePhotoSubmissionDao().getPending() }.isEmpty() }
        System.clearProperty("camera.frames")
        server.stop()
    }

    @Test
    fun flowStepsFollowTheActionsThatFitThem() {
        var now = 0L
        // The clock lambda returns the next integer on each read, so every timestamp the flow
        // takes differs without real time passing.
        val flow = CandidatePhotoFlow { now++ }
        val anna = EmployeeEntity("1", 1, "Анна")
        // Save before any employee is selected is ignored and the step stays Search.
        flow.dispatch(CandidatePhotoAction.Save)
        assertEquals(CandidatePhotoStep.Search, flow.state.value.step)
        flow.dispatch(CandidatePhotoAction.Select(anna))
        // After Select, a single tick leaves the step at Countdown(2).
        flow.dispatch(CandidatePhotoAction.CountdownTick)
        assertEquals(CandidatePhotoStep.Countdown(2), flow.state.value.step)
        // An empty photo path is refused and the step does not move.
        flow.dispatch(CandidatePhotoAction.PhotoReady(""))
        assertEquals(CandidatePhotoStep.Countdown(2), flow.state.value.step)
        flow.dispatch(CandidatePhotoAction.PhotoReady("/p.jpg"))
        flow.dispatch(CandidatePhotoAction.Save)
        // A retryable failure followed by Retry brings the flow back to Saving, so the save is
        // attempted again.
        flow.dispatch(CandidatePhotoAction.Failed(retryable = true))
        flow.dispatch(CandidatePhotoAction.Retry)
        assertEquals(CandidatePhotoStep.Saving, flow.state.value.step)
        flow.dispatch(CandidatePhotoAction.Saved(queued = true))
        assertEquals(CandidatePhotoStep.Done(true), flow.state.value.step)
        // Cancel clears the selected employee even from the Done step.
        flow.dispatch(CandidatePhotoAction.Cancel)
        assertNull(flow.state.value.employee)
    }

    @Test
    fun searchCaptureAndTimeoutRules() {
        val people = listOf(
            EmployeeEntity("1", 1, "Мария Иванова"),
            EmployeeEntity("2", 1, "Мария Петрова", remotePhoto = "p.jpg"),
            EmployeeEntity("3", 1, "Марина Иванова", status = 0),
            EmployeeEntity("4", 2, "Мария Иванова"),
        )
        // Only id 1 passes: id 2 lacks "ив", id 3 matches both words but has status 0, id 4 is on
        // site 2; the extra spaces and capitals in the query make no difference.
        assertEquals(listOf("1"), CandidateSearch.filter(people, "  мар  ИВ ", 1).map { it.id })
        // One face with the value 0.3 passes, 0.1 fails, and two faces are refused even at 0.3.
        assertTrue(CandidatePhotoUiPolicy.captureAllowed(listOf(0.3f)))
        assertFalse(CandidatePhotoUiPolicy.captureAllowed(listOf(0.1f)))
        assertFalse(CandidatePhotoUiPolicy.captureAllowed(listOf(0.3f, 0.3f)))
        // With the arguments 0 and 60000 the policy reports a timeout and with 59999 it does not,
        // so the 60000 ms bound is inclusive.
        assertTrue(CandidatePhotoUiPolicy.hasTimedOut(0, 60_000))
        assertFalse(CandidatePhotoUiPolicy.hasTimedOut(0, 59_999))
    }
}
