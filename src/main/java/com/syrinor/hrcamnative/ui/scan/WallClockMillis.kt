/*
 * Returns wall-clock milliseconds since the Unix epoch as a plain function; it jumps when the
 * device time is changed.
 */
package com.syrinor.hrcamnative.ui.scan

internal object WallClockMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
