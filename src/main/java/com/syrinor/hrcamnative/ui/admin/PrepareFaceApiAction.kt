/*
 * Packages the arguments of onPrepareFaceApi into a no-argument function object, so face API
 * preparation can be given to a button as a plain callback, with busy, status and message passed
 * as mutable state holders.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrinor.hrcamnative.data.AppConfigStore
import kotlinx.coroutines.CoroutineScope

internal class PrepareFaceApiAction(
    val scope: CoroutineScope,
    val configStore: AppConfigStore,
    val runner: AdminFaceApiPreparationRunner,
    val context: Context,
    val busy: MutableState<Boolean>,
    val status: MutableState<String>,
    val message: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        onPrepareFaceApi(scope, configStore, runner, context, busy, status, message)
    }
}
