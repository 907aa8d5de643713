/*
 * Switches the stored attendance mode to FACE from a suspending admin action.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context

import com.syrinor.hrcamnative.data.AttendanceMode
import com.syrinor.hrcamnative.data.AttendanceModeStore

/**
 * Включает режим отметки по лицу.
 */
internal class SetFaceAttendanceModeAction(
    private val context: Context,
) {
    suspend fun runSetMode() {
        // A new store is built on every call from the held Context.
        AttendanceModeStore(context).setMode(AttendanceMode.FACE)
    }
}
