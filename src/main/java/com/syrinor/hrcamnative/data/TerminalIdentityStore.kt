/*
 * Gives this installation a persistent random ID, kept in private shared preferences, and a P-256
 * signing key held in the Android keystore. The key is created lazily by keyPairEntry on the first
 * publicKeyPem or sign call. Later calls reuse the same alias, so the exported PEM public key
 * verifies the Base64 signatures.
 */
package com.syrinor.hrcamnative.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID

class TerminalIdentityStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Reads the stored ID first and only generates and saves a random UUID when none exists, so
     * later calls return the same string.
     */
    fun installationId(): String {
        preferences.getString(INSTALLATION_ID, null)?.let { return it }
        val value = UUID.randomUUID().toString()
        preferences.edit().putString(INSTALLATION_ID, value).apply()
        return value
    }

    fun publicKeyPem(): String {
        // The certificate's public key encodes as DER SubjectPublicKeyInfo, which is the form a
        // PUBLIC KEY PEM block holds.
        val der = keyPairEntry().certificate.publicKey.encoded
        return buildString {
            appendLine("-----BEGIN PUBLIC KEY-----")
            // The MIME encoder wraps the Base64 body at 64 characters with bare newlines but adds
            // no trailing newline, hence the appendLine after it.
            append(Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der))
            appendLine()
            append("-----END PUBLIC KEY-----")
        }
    }

    /**
     * Signs the raw bytes with SHA-256 ECDSA using the keystore private key and returns the DER
     * signature as unwrapped standard Base64.
     */
    fun sign(bytes: ByteArray): String {
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(keyPairEntry().privateKey)
        signer.update(bytes)
        return Base64.getEncoder().encodeToString(signer.sign())
    }

    // Returns the stored EC key pair, generating it in the Android keystore on first use.
    private fun keyPairEntry(): KeyStore.PrivateKeyEntry {
        // Loading with null opens the keystore without a password stream. The lookup yields null
        // on first run, which falls through to key generation.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry)?.let { return it }
        val generator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC,
        "AndroidKeyStore"
    )
        // The key is limited to signing and verifying with SHA-256, the same digest sign uses, and
        // needs no user authentication.
        val parameters = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
    ).setAlgorithmParameterSpec(java.security.spec.ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false).build()
        generator.initialize(parameters)
        generator.generateKeyPair()
        // The store is reloaded and the new entry read back. requireNotNull throws
        // IllegalArgumentException if no private key entry exists under the alias.
        return requireNotNull(store.apply { load(null) }.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry)
    }

    private companion object {
        const val PREFERENCES = "hrcam_terminal_identity"
        const val INSTALLATION_ID = "installation_id"
        const val KEY_ALIAS = "hrcam_terminal_identity_v1"
    }
}
