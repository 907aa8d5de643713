package com.syrinor.hrcamnative.faceapi

import android.content.Context
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.dataDirOf
import com.syrinor.hrcamnative.host.ChromiumWebView
import com.syrinor.hrcamnative.host.DeviceHost
import com.syrinor.hrcamnative.pumpUntil
import com.syrinor.hrcamnative.startServer
import com.syrinor.hrcamnative.sync.ApiClient
import com.syrinor.hrcamnative.sync.EmployeeSyncService
import com.syrinor.hrcamnative.sync.SyncStateStore
import com.syrinor.hrcamnative.testPhoto
import com.syrinor.hrcamnative.ui.admin.AdminFaceApiPreparationRunner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChromiumWebView::class])
class FaceApiPreparationTest {
    @Test
    fun adminPreparationStoresADescriptorPerFaceAndFailsAPhotoWithout() {
        val context: Context = DeviceHost.install()
        val server = startServer(
            """[{"id":101,"siteId":1,"name":"Астронавт","photo":"a.png","photoVersion":1},
               {"id":102,"siteId":1,"name":"Месси","photo":"m.jpg","photoVersion":1},
               {"id":103,"siteId":1,"name":"Фрукты","photo":"f.jpg","photoVersion":1}]""",
        )
        val data = dataDirOf(server)
        testPhoto("astronaut.png").copyTo(File(data, "a.png"))
        testPhoto("messi5.jpg").copyTo(File(data, "m.jpg"))
        testPhoto("fruits.jpg").copyTo(File(data, "f.jpg"))
        val employees = EmployeeRepository(AppDatabase.get(context).employeeDao())
        runBlocking { EmployeeSyncService(ApiClient.create(), employees, SyncStateStore(context)).bootstrap(server.url, 1) }

        val controller = FaceApiWebViewController(context)
        val runner = AdminFaceApiPreparationRunner(context, controller)
        @Suppress("OPT_IN_USAGE")
        val result = GlobalScope.async(Dispatchers.Main) { runner.prepare(1, server.url) }
        pumpUntil { result.isCompleted }
        controller.destroy()
        server.stop()

        val stored = runBlocking { employees.getBySite(1) }.associateBy { it.id }
        assertEquals(FaceApiPreparationResult(total = 3, prepared = 2, failed = 1), result.getCompleted())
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
