/*
 * Declares suspending operations to read an enrollment snapshot, save a connection status for each
 * site, and record an error message.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.TerminalEnrollmentSnapshot
import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus

interface TerminalEnrollmentGateway {
    suspend fun read(): TerminalEnrollmentSnapshot
    suspend fun save(siteId: Int, connectionId: String, status: TerminalEnrollmentStatus)
    suspend fun markError(siteId: Int, message: String)
}
