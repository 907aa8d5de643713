/*
 * Accessibility semantics for one candidate row, which label the row with the employee's name.
 */
package com.syrinor.hrcamnative.ui.candidate

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.syrinor.hrcamnative.data.EmployeeEntity

internal class CandidateRowSemantics(
    private val employee: EmployeeEntity,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The label is a fixed prefix followed by employee.name, so an empty name leaves only the
        // prefix.
        semantics.contentDescription = "Выбрать ${employee.name}"
    }
}
