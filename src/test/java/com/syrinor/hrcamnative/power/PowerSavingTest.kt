/*
 * Runs ProximityPowerController with thresholds shortened to one and two seconds until idle time
 * drives the shared AppPowerState mode to SLEEP, then sends a proximity reading of 0 and waits for
 * ACTIVE. The second test calls decidePowerMode directly at its boundaries.
 */
package com.syrinor.hrcamnative.power

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.syrinor.hrcamnative.host.DeviceHost
import com.syrinor.hrcamnative.pumpUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class PowerSavingTest {
    @Test
    fun idleTimeDarkensTheScreenAndANearReadingWakesIt() {
        val context: Context = DeviceHost.install()
        // The device's own thresholds are 60 s and 120 s; the rule is the same at a second and two.
        val controller = ProximityPowerController(context, dimAfterMs = 1_000, sleepAfterMs = 2_000)
        // Activity is bumped before start, so idle time counts from this moment.
        AppPowerState.bumpActivity()
        controller.start()
        pumpUntil { AppPowerState.mode.value == PowerMode.SLEEP }

        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)!!
        // A value of 0 from the proximity sensor is the near reading; the controller registered
        // its listener in start, so the event reaches it.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(0f)).build(),
        )
        pumpUntil { AppPowerState.mode.value == PowerMode.ACTIVE }
        controller.stop()
    }

    @Test
    fun idleTimeIsClassifiedByTheThresholds() {
        // With thresholds 60000 and 120000, 59999 ms idle stays ACTIVE and exactly 60000 is
        // DIMMED, so dimming starts at the threshold; 130000 is past the sleep threshold.
        assertEquals(PowerMode.ACTIVE, decidePowerMode(59_999, 0, 60_000, 120_000).mode)
        assertEquals(PowerMode.DIMMED, decidePowerMode(60_000, 0, 60_000, 120_000).mode)
        assertEquals(PowerMode.SLEEP, decidePowerMode(130_000, 0, 60_000, 120_000).mode)
        // A last activity in the future counts as no idle time.
        assertEquals(PowerMode.ACTIVE, decidePowerMode(0, 500_000, 60_000, 120_000).mode)
    }
}
