/*
 * Draws one employee row in a lazy candidate search list: a full-width clickable column with the
 * name in semibold, then a divider. candidateRow wraps the employee in a one-element list and
 * calls the class with index 0, passing its own LazyItemScope. The click handler and semantics
 * objects are built under remember, so recompositions reuse them until their keys change.
 */
package com.syrinor.hrcamnative.ui.candidate

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syrinor.hrcamnative.candidate.CandidatePhotoFlow
import com.syrinor.hrcamnative.data.EmployeeEntity

private class CandidatePhotoSheetItemContent(
    private val items: List<EmployeeEntity>,
    private val flow: CandidatePhotoFlow,
    private val lastInteractionMs: MutableLongState,
) {
    @Composable
    // Wired as LazyColumn items content for one employee row.
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items; candidateRow always passes 0 against its one-element
        // list.
        val employee = items[index]
        // The click handler is rebuilt only when flow or employee changes, and the semantics only
        // when employee changes.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(flow, employee) { CandidateRowOnClick(flow, employee, lastInteractionMs) })
                .semantics(properties = remember(employee) { CandidateRowSemantics(employee) })
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = employee.name, fontWeight = FontWeight.SemiBold)
        }
        // The divider sits outside the Column, so it gets neither the click target nor the
        // vertical padding.
        HorizontalDivider()
    }
}

/** One employee row of the search list. */
@Composable
internal fun LazyItemScope.candidateRow(
    employee: EmployeeEntity,
    flow: CandidatePhotoFlow,
    lastInteractionMs: MutableLongState,
) = CandidatePhotoSheetItemContent(listOf(employee), flow, lastInteractionMs)(this, 0)
