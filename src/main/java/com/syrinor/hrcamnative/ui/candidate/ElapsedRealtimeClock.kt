/*
 * Supplies milliseconds since boot, counting deep sleep, as a plain () -> Long clock.
 */
package com.syrinor.hrcamnative.ui.candidate

import android.os.SystemClock

private object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
