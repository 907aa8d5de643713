/*
 * Hosts the app's Compose UI and ties background services and kiosk lock-task mode to the Activity
 * lifecycle. onCreate builds the kiosk store, proximity controller and live sync, schedules
 * background sync, and starts watching the stored kiosk toggle. onResume restarts the proximity
 * controller, triggers a sync, queues terminal enrollment and re-applies the stored kiosk state.
 * onPause stops the controller and onDestroy stops live sync. Several of these calls are wrapped
 * in try/catch so that a failure does not end the Activity.
 */
package com.syrinor.hrcamnative

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.syrinor.hrcamnative.data.KioskStore
import com.syrinor.hrcamnative.power.ProximityPowerController
import com.syrinor.hrcamnative.sync.LiveSyncManager
import com.syrinor.hrcamnative.sync.SyncScheduler
import com.syrinor.hrcamnative.sync.enqueueTerminalEnrollment
import com.syrinor.hrcamnative.ui.AppRoot
import com.syrinor.hrcamnative.ui.theme.HrCamTheme
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var kioskStore: KioskStore
    private lateinit var liveSync: LiveSyncManager
    /**
     * Null when construction threw, so every use goes through the safe-call operator.
     */
    private var powerController: ProximityPowerController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keeps the display on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        kioskStore = KioskStore(applicationContext)
        try { SyncScheduler.schedule(this) } catch (_: Exception) { /* non-fatal */ }
        // A failure creating the proximity controller must not abort the Activity.
        powerController = try { ProximityPowerController(applicationContext) } catch (_: Exception) { null }
        // Must be assigned in onCreate, because onResume and onDestroy use this lateinit field
        // without checking it.
        liveSync = LiveSyncManager(applicationContext)
        liveSync.start(lifecycleScope)

        // Apply kiosk lock-task state reactively whenever the toggle changes.
        lifecycleScope.launch {
            kioskStore.enabled.collectLatest { enabled -> applyKiosk(enabled) }
        }

        setContent {
            HrCamTheme {
                AppRoot()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try { powerController?.start() } catch (_: Exception) { /* non-fatal */ }
        // Kick live sync now.
        liveSync.syncNow(lifecycleScope)
        // Backstop: queue terminal enrollment on every open.
        try { enqueueTerminalEnrollment(this) } catch (_: Exception) { /* non-fatal */ }
        // Re-apply the stored kiosk state on resume.
        lifecycleScope.launch { applyKiosk(kioskStore.enabled.first()) }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the start in onResume, so proximity monitoring runs only while the Activity
        // is in the foreground.
        try { powerController?.stop() } catch (_: Exception) { /* non-fatal */ }
    }

    override fun onDestroy() {
        liveSync.stop()
        super.onDestroy()
    }

    private fun applyKiosk(enabled: Boolean) {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Any lock-task state other than none, whether pinned or locked, counts as already
            // locked.
            val inLockTask = am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
            // Acts only when the stored toggle and the current state differ, so repeated calls
            // from the collector and from onResume do not start or stop lock task twice.
            if (enabled && !inLockTask) {
                startLockTask()
            } else if (!enabled && inLockTask) {
                stopLockTask()
            }
        } catch (_: Exception) {
            // Non-fatal.
        }
    }
}
