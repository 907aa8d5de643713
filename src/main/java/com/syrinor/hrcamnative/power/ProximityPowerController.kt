/*
 * Turns near proximity readings into activity bumps. Once a second, a daemon thread classifies
 * idle time and passes the decision to AppPowerState. Calling start again reuses a living ticker,
 * and stop ends it.
 */
package com.syrinor.hrcamnative.power

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Owns proximity-sensor registration and idle-tick evaluation. The mode itself is app-level
 * (AppPowerState), not held by this controller.
 */
class ProximityPowerController(context: Context,
                               private val dimAfterMs: Long = 60_000L,
                               private val sleepAfterMs: Long = 120_000L) {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null when the device has no proximity sensor; then no listener is registered, but idle ticks
     * still run.
     */
    private val proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    @Volatile private var ticker: Thread? = null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val sensor = proximity ?: return
            // A reading below the sensor's maximum range counts as something near, such as 0 with
            // a range of 5.
            if (event.values[0] < sensor.maximumRange) AppPowerState.bumpActivity()
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun start() {
        proximity?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL) }
        val current = ticker
        if (current == null || !current.isAlive) {
            ticker = Thread {
                while (!Thread.currentThread().isInterrupted) {
                    // An interrupt from stop wakes the sleep and exits the loop.
                    try { Thread.sleep(1_000) } catch (e: InterruptedException) { break }
                    evaluate()
                }
            }.apply { isDaemon = true; start() }
        }
    }

    fun stop() {
        sensorManager.unregisterListener(listener)
        ticker?.interrupt()
        ticker = null
    }

    private fun evaluate() {
        // If a bump lands after this read, the gate rejects the resulting stale decision.
        val lastActivity = AppPowerState.lastActivityMs
        val decision = decidePowerMode(System.currentTimeMillis(), lastActivity, dimAfterMs, sleepAfterMs)
        AppPowerState.setMode(decision)
    }
}
