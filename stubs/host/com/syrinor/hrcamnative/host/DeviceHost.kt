// Stand-in for what a device and its OS give the app (Robolectric is the host here): a boot count
// in Settings.Global, a proximity sensor, WorkManager set up as the merged manifest's startup
// provider would (Robolectric reads no provider meta-data), and a fresh process's empty singletons.
// Used by the start (AppStart) and by the tests.
package com.syrinor.hrcamnative.host

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.syrinor.hrcamnative.data.AppDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

object DeviceHost {
    /** Sets up the device's part; call before the activity starts. */
    fun install(): Context {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A device counts its boots; the trusted-time anchor of QR scanning is tied to it.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
            val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
            shadowOf(proximity).setMaximumRange(5f)
            shadowOf(sensors).addSensor(proximity)
        }
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        // Each start is a new process on a device: no database is open yet.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return context
    }
}
