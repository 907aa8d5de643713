/*
 * Switches the stored attendance mode to QR through an AttendanceModeStore opened on the given
 * context.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context
import com.syrinor.hrcamnative.data.AttendanceMode
import com.syrinor.hrcamnative.data.AttendanceModeStore
import kotlinx.coroutines.CoroutineScope

internal class SetAttendanceModeToQr(
    private val context: Context,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // A new store is created on each call.
        AttendanceModeStore(context).setMode(AttendanceMode.QR)
    }
}
