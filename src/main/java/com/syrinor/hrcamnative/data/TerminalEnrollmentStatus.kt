/*
 * Enrollment lifecycle states, with a case-insensitive mapping from server status strings.
 */
package com.syrinor.hrcamnative.data

enum class TerminalEnrollmentStatus {
    UNREGISTERED,
    PENDING,
    APPROVED,
    REJECTED,
    REVOKED,
    ERROR;

    companion object {
        /**
         * Null or unrecognised values, including "unregistered", map to ERROR and never to
         * UNREGISTERED.
         */
        fun fromServer(value: String?): TerminalEnrollmentStatus =
            when (value?.lowercase()) {
                "pending" -> PENDING
                "approved" -> APPROVED
                "rejected" -> REJECTED
                "revoked" -> REVOKED
                else -> ERROR
            }
    }
}
