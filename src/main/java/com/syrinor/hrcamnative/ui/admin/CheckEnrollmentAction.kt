/*
 * Bundles the arguments of onCheckEnrollment into a no-argument function object, so an enrollment
 * check can be handed around as a plain callback while carrying its scope, stores, context, config
 * state and message holder.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance stand wherever a plain click lambda is expected.
 */
class CheckEnrollmentAction(
    val scope: CoroutineScope,
    val configStore: AppConfigStore,
    val context: Context,
    val configState: State<AppConfig>,
    val message: MutableState<String>,
    val terminalEnrollmentStore: TerminalEnrollmentStore,
) : () -> Unit {

    override fun invoke() {
        onCheckEnrollment(scope, configStore, context, configState, message, terminalEnrollmentStore)
    }
}
