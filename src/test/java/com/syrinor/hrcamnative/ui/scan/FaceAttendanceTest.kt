/*
 * End-to-end run of face attendance. The webview.camera property points at astronaut.png, a local
 * server lists two employees whose photo files are copied into its data folder, and MainActivity
 * runs with the ChromiumWebView shadow. The test waits for the first attendance row and checks it
 * and the screen, then that a repeat only shows the duplicate text.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.MainActivity
import com.syrinor.hrcamnative.attendance.AttendanceType
import com.syrinor.hrcamnative.configure
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.host.AppStart
import com.syrinor.hrcamnative.host.ChromiumWebView
import com.syrinor.hrcamnative.host.DeviceHost
import com.syrinor.hrcamnative.pumpUntil
import com.syrinor.hrcamnative.startServer
import com.syrinor.hrcamnative.testPhoto
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChromiumWebView::class])
class FaceAttendanceTest {
    @Test
    fun theFaceOnCameraIsEnrolledRecognisedAndRecordedOnce() {
        // Set before the activity starts; employee 101's served photo is copied from this same
        // file.
        System.setProperty("webview.camera", testPhoto("astronaut.png").absolutePath)
        val context = DeviceHost.install()
        val server = startServer(
            """[{"id":101,"siteId":1,"name":"Астронавт","photo":"a.png","photoVersion":1},
               {"id":102,"siteId":1,"name":"Месси","photo":"m.jpg","photoVersion":1}]""",
        )
        testPhoto("astronaut.png").copyTo(File(server.dataDir, "a.png"))
        testPhoto("messi5.jpg").copyTo(File(server.dataDir, "m.jpg"))
        // Points the app at the server and site 1 before the activity is built.
        configure(context, server, 1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val attendance = AppDatabase.get(context).attendanceDao()

        // Live sync brings the employees, the screen's scheduler enrolls their photos in the page,
        // and the page recognises the face it sees.
        pumpUntil { runBlocking { attendance.recent(10) }.isNotEmpty() }
        val row = runBlocking { attendance.recent(10) }.single()
        assertEquals("101", row.employeeId)
        assertEquals(AttendanceType.ENTRY, row.type)
        // The recorded row keeps a non-empty photo file of the event.
        assertTrue(File(row.eventPhotoPath!!).length() > 0)
        val texts = AppStart.screenTexts()
        assertTrue(texts.toString(), "ВХОД" in texts && "Астронавт" in texts)

        // The same face within the minute is a duplicate and records nothing more.
        pumpUntil { "УЖЕ ОТМЕЧЕНО" in AppStart.screenTexts() }
        assertEquals(1, runBlocking { attendance.recent(10) }.size)
        // Tears the activity down before stopping the server.
        controller.pause().stop().destroy()
        server.stop()
    }
}
