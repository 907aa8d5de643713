/*
 * Registers this terminal with the CRM for a site or polls the status of an existing registration,
 * then records the outcome in the enrollment store. checkNow reads the stored snapshot. If the
 * policy says no new registration is needed and no retry was asked for, it sends a status request
 * signed with the identity key. Otherwise it sends the installation id, device model and public
 * key. A failed HTTP call, an empty body, a blank connectionId or a thrown exception each end in
 * markError and an ERROR result. On success the connection id and the parsed status are saved.
 */
package com.syrinor.hrcamnative.sync

import android.os.Build
import com.google.gson.Gson
import com.syrinor.hrcamnative.data.TerminalEnrollmentPolicy
import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException

/**
 * The clock and device model are injectable. The default clock truncates milliseconds, so
 * 1700000000999 ms becomes 1700000000 s. Blank Build fields are dropped, so a blank MODEL leaves
 * only MANUFACTURER with no trailing space.
 */
class TerminalEnrollmentStatusChecker(
    private val api: HrCamApi,
    private val store: TerminalEnrollmentGateway,
    private val identity: TerminalIdentityGateway,
    private val epochSeconds: () -> Long = { System.currentTimeMillis() / 1000L },
    private val deviceModel: () -> String = {
        listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
    },
) {
    suspend fun checkNow(
        serverUrl: String,
        siteId: Int,
        retryRejected: Boolean = false,
    ): TerminalEnrollmentCheckResult {
        // The store and the network are left untouched when input is invalid, so a typo does not
        // overwrite saved enrollment state.
        if (serverUrl.isBlank() || siteId <= 0) {
            return TerminalEnrollmentCheckResult(TerminalEnrollmentStatus.ERROR, "Заполните URL и siteId")
        }
        return try {
            val snapshot = store.read()
            // Already registered for this site: poll the status with a signed request.
            val response = if (!TerminalEnrollmentPolicy.requiresRegistration(snapshot, siteId) && !retryRejected) {
                val body = Gson().toJson(TerminalEnrollmentStatusRequestDto(siteId = siteId))
                // The hash is taken from the same bytes that are sent, so the signature covers
                // exactly the request body.
                val bodyBytes = body.toByteArray(Charsets.UTF_8)
                val timestamp = epochSeconds()
                val nonce = TerminalRequestSigner.nonce()
                // The signature covers the constant ENROLLMENT_PATH and not the configured server
                // URL.
                val canonical = TerminalRequestSigner.canonicalPayload(
                    method = "POST",
                    path = ENROLLMENT_PATH,
                    connectionId = snapshot.connectionId,
                    siteId = siteId,
                    timestamp = timestamp,
                    nonce = nonce,
                    bodySha256 = TerminalRequestSigner.sha256(bodyBytes),
                )
                api.postTerminalEnrollmentStatus(
                    url = SyncUrls.terminalEnrollment(serverUrl),
                    connectionId = snapshot.connectionId,
                    timestamp = timestamp.toString(),
                    nonce = nonce,
                    signature = identity.sign(canonical.toByteArray(Charsets.UTF_8)),
                    payload = body.toRequestBody(JSON_MEDIA_TYPE),
                )
            } else {
                // retryRejected forces this branch even for an existing registration and passes
                // retry to the server.
                api.postTerminalEnrollment(
                    url = SyncUrls.terminalEnrollment(serverUrl),
                    payload = TerminalEnrollmentRequestDto(
                        installationId = identity.installationId(),
                        siteId = siteId,
                        deviceModel = deviceModel(),
                        publicKey = identity.publicKeyPem(),
                        retry = retryRejected,
                    ),
                )
            }
            if (!response.isSuccessful) {
                val message = "HTTP ${response.code()}"
                store.markError(siteId, message)
                return TerminalEnrollmentCheckResult(TerminalEnrollmentStatus.ERROR, message)
            }
            val enrollment = response.body()
            // A body without a connectionId cannot be saved, so it is treated like a failed
            // request.
            if (enrollment == null || enrollment.connectionId.isBlank()) {
                val message = "Пустой ответ CRM"
                store.markError(siteId, message)
                return TerminalEnrollmentCheckResult(TerminalEnrollmentStatus.ERROR, message)
            }
            val status = TerminalEnrollmentStatus.fromServer(enrollment.status)
            store.save(siteId, enrollment.connectionId, status)
            TerminalEnrollmentCheckResult(status, status.message())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only the exception class name, such as IOException, is stored and shown.
            val message = error.javaClass.simpleName
            store.markError(siteId, message)
            TerminalEnrollmentCheckResult(TerminalEnrollmentStatus.ERROR, message)
        }
    }

    // Gives the text shown to the user for each status returned by checkNow.
    private fun TerminalEnrollmentStatus.message(): String = when (this) {
        TerminalEnrollmentStatus.UNREGISTERED -> "Терминал не подключён"
        TerminalEnrollmentStatus.PENDING -> "Ожидает подтверждения в CRM"
        TerminalEnrollmentStatus.APPROVED -> "Терминал подключён"
        TerminalEnrollmentStatus.REJECTED -> "Запрос отклонён"
        TerminalEnrollmentStatus.REVOKED -> "Доступ отключён"
        TerminalEnrollmentStatus.ERROR -> "Ошибка подключения"
    }

    private companion object {
        const val ENROLLMENT_PATH = "/cameraObject/api/terminal-enrollment.php"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
