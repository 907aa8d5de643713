/*
 * Carries decoded public keys by id with an optional time anchor.
 */
package com.syrinor.hrcamnative.data

import com.syrinor.hrcamnative.qr.TrustedTimeAnchor

data class QrSecuritySnapshot(val keys: Map<String, ByteArray>, val anchor: TrustedTimeAnchor?)
