/*
 * Phases of the candidate photo UI; recognition runs only in CLOSED.
 */
package com.syrinor.hrcamnative.ui.candidate

enum class CandidatePhotoUiMode { CLOSED, SEARCH, COUNTDOWN, PREVIEW, SAVING, DONE, ERROR }
