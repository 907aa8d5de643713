// Stand-in for what a device and its OS give the app (Robolectric is the host here): the camera
// permission as granted, a boot count
// in Settings.Global, a proximity sensor, the device keystore (DeviceKeyStore), a connected network
// that tells the callbacks registered for it (tick), WorkManager set up as the merged manifest's startup
// provider would (Robolectric reads no provider meta-data), and a fresh process's empty singletons.
// Used by the start (AppStart) and by the tests.
package com.syrinor.hrcamnative.host

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import java.io.File
import java.security.Security
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.syrinor.hrcamnative.data.AppDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor

object DeviceHost {
    /** Sets up the device's part; call before the activity starts. */
    fun install(): Context {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The person at the terminal allowed the camera when asked.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)
        // A device counts its boots; the trusted-time anchor of QR scanning is tied to it.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
            val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
            shadowOf(proximity).setMaximumRange(5f)
            shadowOf(sensors).addSensor(proximity)
        }
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore())
        // A device runs the app in the process named after its package; Robolectric's manifest
        // reader leaves the name unset when the application has meta-data.
        if (context.applicationInfo.processName == null) context.applicationInfo.processName = context.packageName
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(context, Configuration.Builder().build())
        freshProcess()
        return context
    }

    private val told = java.util.Collections.newSetFromMap(java.util.WeakHashMap<ConnectivityManager.NetworkCallback, Boolean>())

    /** The device's network is up: callbacks registered since the last tick hear of it. */
    fun tick() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork ?: return
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.filter { told.add(it) }.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
        }
    }

    /**
     * Each start is a new process on a device: no database is open yet, and neither WorkManager,
     * any DataStore nor Compose's dispatcher holds an earlier start's state in memory.
     */
    private fun freshProcess() {
        // Compose's UI dispatcher of the main thread: an earlier start's one waits for a message
        // that went with that start's looper queue, so this start makes its own.
        (androidx.compose.ui.platform.AndroidUiDispatcher::class.java.getDeclaredField("currentThread")
            .apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val loader = AppDatabase::class.java.classLoader
        val root = File(loader.getResource("com/syrinor/hrcamnative/MainActivity.class").toURI()).parentFile.parentFile.parentFile.parentFile
        root.walk().filter { it.name.endsWith("Kt.class") && it.path.contains("hrcamnative") }.forEach { file ->
            val name = file.relativeTo(root).path.removeSuffix(".class").replace(File.separatorChar, '.')
            Class.forName(name, false, loader).declaredFields
                .filter { it.name.endsWith("\$delegate") && java.lang.reflect.Modifier.isStatic(it.modifiers) }
                .forEach { field ->
                    val delegate = field.apply { isAccessible = true }.get(null) ?: return@forEach
                    if (!delegate.javaClass.name.endsWith("PreferenceDataStoreSingletonDelegate")) return@forEach
                    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
                }
        }
    }
}
