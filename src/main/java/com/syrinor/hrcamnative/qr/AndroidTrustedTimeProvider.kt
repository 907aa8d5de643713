/*
 * Supplies milliseconds since boot and the Android boot count, using -1 when that setting is
 * unreadable.
 */
package com.syrinor.hrcamnative.qr

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

class AndroidTrustedTimeProvider(private val context: Context) : TrustedTimeProvider {
    override fun elapsedRealtimeMs(): Long = SystemClock.elapsedRealtime()

    override fun bootCount(): Int = Settings.Global.getInt(
        context.contentResolver,
        Settings.Global.BOOT_COUNT,
        -1
    )
}
