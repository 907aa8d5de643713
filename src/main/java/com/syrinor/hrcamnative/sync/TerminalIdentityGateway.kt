/*
 * Gives access to the terminal's identity: a stable installation id, its public key as PEM text,
 * and signatures over payload bytes returned as strings.
 */
package com.syrinor.hrcamnative.sync

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

interface TerminalIdentityGateway {
  fun installationId(): String

  /**
   * These checked keystore and key exceptions are declared for Java callers; Kotlin callers are
   * not forced to catch them.
   */
  @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableEntryException::class,
    CertificateException::class
  )
  fun publicKeyPem(): String

  fun sign(payload: ByteArray): String
}
