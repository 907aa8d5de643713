@file:JvmName("TerminalEnrollmentStoreKt")

package com.syrinor.hrcamnative.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one DataStore per process for this file name.
 */
internal val Context.terminalEnrollmentDataStore by preferencesDataStore(name = "hrcam_terminal_enrollment")
