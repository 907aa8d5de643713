/*
 * Immutable snapshot of the candidate photo flow; the defaults mean the search step with no
 * employee or preview.
 */
package com.syrinor.hrcamnative.candidate

import com.syrinor.hrcamnative.data.EmployeeEntity

data class CandidatePhotoState(
    val step: CandidatePhotoStep = CandidatePhotoStep.Search,
    val employee: EmployeeEntity? = null,
    val previewPath: String? = null,
    val updatedAtMs: Long = 0L,
)
