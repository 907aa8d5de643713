/*
 * Returns milliseconds since boot as a plain function; it keeps counting through deep sleep and is
 * not moved by wall-clock changes.
 */
package com.syrinor.hrcamnative.ui.scan

import android.os.SystemClock

internal object ElapsedRealtimeMillis : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
