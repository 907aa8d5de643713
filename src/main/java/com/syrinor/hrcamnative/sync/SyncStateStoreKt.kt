package com.syrinor.hrcamnative.sync

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.syncStore by preferencesDataStore(name = "hrcam_sync_state")
