/*
 * Adapts TerminalEnrollmentStore to the TerminalEnrollmentGateway interface, passing each read,
 * save and error mark straight to the store with unchanged arguments.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.TerminalEnrollmentSnapshot
import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore

internal class DataStoreTerminalEnrollmentGateway(
    private val store: TerminalEnrollmentStore,
) : TerminalEnrollmentGateway {
    override suspend fun read(): TerminalEnrollmentSnapshot = store.read()
    override suspend fun save(siteId: Int, connectionId: String, status: TerminalEnrollmentStatus) {
        store.save(siteId, connectionId, status)
    }
    /**
     * Returns whatever the store's markError returns, since this is an expression body.
     */
    override suspend fun markError(siteId: Int, message: String) = store.markError(siteId, message)
}
