/*
 * Adapts TerminalIdentityStore to TerminalIdentityGateway, passing the installation ID, the public
 * key PEM and payload signing straight through.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.TerminalIdentityStore

class AndroidTerminalIdentityGateway(private val identity: TerminalIdentityStore) : TerminalIdentityGateway {
    override fun installationId(): String = identity.installationId()
    override fun publicKeyPem(): String = identity.publicKeyPem()
    override fun sign(payload: ByteArray): String = identity.sign(payload)
}
