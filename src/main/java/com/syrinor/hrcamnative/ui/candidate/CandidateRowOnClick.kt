/*
 * Click handler for one candidate row that dispatches Select for its employee to the photo flow.
 */
package com.syrinor.hrcamnative.ui.candidate

import androidx.compose.runtime.MutableLongState
import com.syrinor.hrcamnative.candidate.CandidatePhotoAction
import com.syrinor.hrcamnative.candidate.CandidatePhotoFlow
import com.syrinor.hrcamnative.data.EmployeeEntity

internal class CandidateRowOnClick(
    private val flow: CandidatePhotoFlow,
    private val employee: EmployeeEntity,
    private val lastInteractionMs: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        flow.dispatch(CandidatePhotoAction.Select(employee))
        // touch is called only after the Select action has been dispatched, so the interaction
        // state changes after selection.
        touch(lastInteractionMs)
    }
}
