package com.syrinor.hrcamnative.sync

/**
 * What a candidate photo upload's answer means for its row: SUCCESS and PERMANENT take it out of
 * the pending list, RETRY tries the batch again later, BLOCKED waits for the terminal's enrollment.
 */
enum class UploadDisposition {
    SUCCESS,
    RETRY,
    PERMANENT,
    BLOCKED,
}
