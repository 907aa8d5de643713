/*
 * Runs the admin "Синхронизировать сейчас" path through the real UI against a local HR server
 * holding three employee photos, with WebView shadowed by ChromiumWebView so the face-api page can
 * compute descriptors. Two photos show one face and one shows none, so the expected summary is
 * three updated, two descriptors and one error. Afterwards the stored rows are read back: current,
 * valid descriptors for the two faces, a null descriptor with the reason face_not_found for the
 * third, and a clear distance between the two faces.
 */
package com.syrinor.hrcamnative.faceapi

import android.content.Context
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.MainActivity
import com.syrinor.hrcamnative.host.AppStart
import com.syrinor.hrcamnative.host.AppStart.Companion.tap
import com.syrinor.hrcamnative.host.AppStart.Companion.type
import com.syrinor.hrcamnative.host.ChromiumWebView
import com.syrinor.hrcamnative.host.DeviceHost
import com.syrinor.hrcamnative.pumpUntil
import com.syrinor.hrcamnative.startServer
import com.syrinor.hrcamnative.testPhoto
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChromiumWebView::class])
class FaceApiPreparationTest {
    @Test
    fun syncNowPreparesADescriptorPerFaceAndFailsAPhotoWithout() {
        val context: Context = DeviceHost.install()
        val server = startServer(
            """[{"id":101,"siteId":1,"name":"Астронавт","photo":"a.png","photoVersion":1},
               {"id":102,"siteId":1,"name":"Месси","photo":"m.jpg","photoVersion":1},
               {"id":103,"siteId":1,"name":"Фрукты","photo":"f.jpg","photoVersion":1}]""",
        )
        val data = server.dataDir
        // Photos go into the server's data folder under the file names the employee list gives, so
        // the server can serve them during sync.
        testPhoto("astronaut.png").copyTo(File(data, "a.png"))
        testPhoto("messi5.jpg").copyTo(File(data, "m.jpg"))
        testPhoto("fruits.jpg").copyTo(File(data, "f.jpg"))
        val employees = EmployeeRepository(AppDatabase.get(context).employeeDao())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Gives the activity time to settle before the first tap.
        AppStart.runFor(Duration.ofMillis(500))
        // «Синхронизировать сейчас» in admin: employees, QR keys, then face-api in the page.
        listOf({ tap("Настройки") }, { type("Пароль", "6411131") }, { tap("Войти") }, { tap("Настройки") },
            { type("URL сервера CRM", server.url) }, { type("ID площадки (терминала)", "1") }, { tap("Сохранить") },
            { tap("Синхронизировать сейчас") },
        ).forEach { step ->
            step()
            AppStart.runFor(Duration.ofMillis(300))
        }
        pumpUntil { AppStart.screenTexts().any { it.startsWith("СКУД готов") } }
        assertTrue(AppStart.screenTexts().toString(), "СКУД готов: обновлено 3, удалено 0, face-api 2, ошибок 1" in AppStart.screenTexts())
        // The UI and the server are shut down before the database is read, so the checks run after
        // the sync has finished.
        activity.pause().stop().destroy()
        server.stop()

        val stored = runBlocking { employees.getBySite(1) }.associateBy { it.id }
        assertTrue(FaceApiDescriptorPolicy.isCurrent(stored["101"]!!.faceApiDescriptor, stored["101"]!!.faceApiDescriptorPolicyVersion))
        assertTrue(FaceApiDescriptorPolicy.isValid(stored["102"]!!.faceApiDescriptor))
        assertNull(stored["103"]!!.faceApiDescriptor)
        assertEquals("face_not_found", stored["103"]!!.faceApiDescriptorFailureReason)
        // Two different people are far apart under the page's match threshold.
        val distance = Math.sqrt(stored["101"]!!.faceApiDescriptor!!.zip(stored["102"]!!.faceApiDescriptor!!)
            .sumOf { (a, b) -> ((a - b) * (a - b)).toDouble() })
        assertTrue("distance $distance", distance > 0.5)
    }
}
