/*
 * Starts MainActivity on a freshly installed device host and checks first launch: the face scan
 * screen shows its setup prompt and the "Добавить меня" button, and each of the four named unique
 * work chains holds one job in the ENQUEUED state.
 */
package com.syrinor.hrcamnative

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.syrinor.hrcamnative.host.AppStart
import com.syrinor.hrcamnative.host.DeviceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun freshInstallShowsTheFaceScanScreenAndSchedulesSync() {
        val context = DeviceHost.install()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Face mode by default; with no server configured the face screen asks for setup.
        pumpUntil { "СОЗДАЙТЕ QR МЕНЕДЖЕРА" in AppStart.screenTexts() }
        assertTrue("Добавить меня" in AppStart.screenTexts())
        val work = WorkManager.getInstance(context)
        // single() fails when a name has no work or more than one entry, so enqueuing a chain
        // twice at startup would also fail here.
        for (name in listOf("employee_sync", "event_sync", "retention", "terminal_enrollment")) {
            val infos = work.getWorkInfosForUniqueWork(name).get()
            assertEquals(name, WorkInfo.State.ENQUEUED, infos.single().state)
        }
    }
}
