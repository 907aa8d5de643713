/*
 * Stores one completion flag in private shared preferences, so the fresh face rebuild runs only
 * once. The shown code only sets this flag and never clears it.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context
import android.content.SharedPreferences

class FaceApiFreshRebuildState(context: Context) {
    private val context = context
    private val prefs: SharedPreferences =
        context.getSharedPreferences("face_api_fresh_rebuild", Context.MODE_PRIVATE)

    fun isComplete(): Boolean = prefs.getBoolean(KEY_COMPLETE, false)

    fun markComplete() {
        prefs.edit().putBoolean(KEY_COMPLETE, true).apply()
    }

    private companion object {
        const val KEY_COMPLETE = "face_api_fresh_rebuild_v2_complete"
    }
}
