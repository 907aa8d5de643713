/*
 * Turns a scanned QR string into an attendance outcome by parsing it, checking its signature
 * against the key named by its kid, checking its issue and expiry times against a trusted clock,
 * resolving the employee at the site and claiming its nonce before recording. The first failing
 * check decides the returned QrAttendanceResult, so the order of checks sets which result a caller
 * sees. The secondary constructor wires the function dependencies from repositories and a
 * recorder.
 */
package com.syrinor.hrcamnative.qr

import com.syrinor.hrcamnative.attendance.AttendanceRecorder
import com.syrinor.hrcamnative.attendance.RecordResult
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.data.QrSecuritySnapshot
import com.syrinor.hrcamnative.data.QrSecurityStore
import com.syrinor.hrcamnative.data.UsedQrNonceRepository

class QrAttendanceService(
    private val securitySnapshot: suspend () -> QrSecuritySnapshot,
    private val clock: TrustedClock,
    private val employeeAtSite: suspend (employeeId: String, siteId: Int) -> EmployeeEntity?,
    private val employeeById: suspend (employeeId: String) -> EmployeeEntity?,
    private val claimNonce: suspend (nonce: String, claimUntilUtcMs: Long) -> Boolean,
    private val releaseNonce: suspend (nonce: String) -> Unit,
    private val recordAttendance: suspend (EmployeeEntity, Int, Long) -> RecordResult,
    private val enqueueSync: () -> Unit = {},
    private val parseToken: (String) -> QrParseResult = QrTokenCodec::parse,
    private val verifySignature: (publicKey: ByteArray, payload: ByteArray, signature: ByteArray) -> Boolean = QrSignatureVerifier::verify,
) {
    // The snapshot lambda is called on every process call, so each scan reads the store's current
    // first value.
    constructor(
        security: QrSecurityStore,
        clock: TrustedClock,
        employees: EmployeeRepository,
        nonces: UsedQrNonceRepository,
        recorder: AttendanceRecorder,
        enqueueSync: () -> Unit = {},
    ) : this(
        securitySnapshot = { security.first() },
        clock = clock,
        employeeAtSite = employees::getByIdAtSite,
        employeeById = employees::getById,
        claimNonce = nonces::claim,
        releaseNonce = nonces::release,
        recordAttendance = { employee, siteId, epochMs -> recorder.record(employee, siteId, epochMs) },
        enqueueSync = enqueueSync,
    )

    suspend fun process(raw: String, siteId: Int, scannedAtElapsedMs: Long): QrAttendanceResult {
        val parsed = parseToken(raw)
        if (parsed !is QrParseResult.Valid) return QrAttendanceResult.Unsupported
        val token = parsed.token

        val security = securitySnapshot()
        // An unknown kid gives the same result as a bad signature.
        val publicKey = security.keys[token.claims.kid] ?: return QrAttendanceResult.InvalidSignature
        if (!verifySignature(publicKey, token.payload, token.signature)) return QrAttendanceResult.InvalidSignature

        val now = clock.now(security.anchor, scannedAtElapsedMs)
        if (now !is TrustedNow.Available) return QrAttendanceResult.TimeSyncRequired
        // Integer division truncates, e.g. 1_700_000_000_900 ms gives 1_700_000_000 s, and a token
        // whose exp equals that second is already Expired.
        val epochSeconds = now.epochMs / MILLIS_PER_SECOND
        if (token.claims.exp <= epochSeconds) return QrAttendanceResult.Expired
        // A token issued after the trusted current second is Unsupported, not Expired.
        if (token.claims.iat > epochSeconds) return QrAttendanceResult.Unsupported
        // Reject expiries whose millisecond value would overflow a Long.
        if (token.claims.exp > Long.MAX_VALUE / MILLIS_PER_SECOND) return QrAttendanceResult.Unsupported
        val employeeId = token.claims.eid.toString()
        val employee = employeeAtSite(employeeId, siteId)
        // The second lookup only tells an unknown employee apart from one registered elsewhere.
        if (employee == null) {
            return if (employeeById(employeeId) == null) QrAttendanceResult.EmployeeNotFound else QrAttendanceResult.WrongSite
        }
        if (employee.status != STATUS_ACTIVE) return QrAttendanceResult.Unsupported

        // With exp 1_700_000_060 the nonce is held until 1_700_000_060_000 ms; the overflow guard
        // above keeps this product in range.
        val reservationExpiryUtcMs = token.claims.exp * MILLIS_PER_SECOND
        // The nonce is claimed only after every other check passes, so a rejected token never uses
        // it up.
        if (!claimNonce(token.claims.n, reservationExpiryUtcMs)) return QrAttendanceResult.AlreadyUsed

        // A failed recording frees the nonce again so the same code can be retried.
        return try {
            when (val recordResult = recordAttendance(employee, siteId, now.epochMs)) {
                is RecordResult.Recorded -> enqueueSync().let { QrAttendanceResult.Recorded(employee.name, recordResult.type) }
                RecordResult.DuplicateIgnored -> QrAttendanceResult.Duplicate(employee.name)
            }
        } catch (noncePersistenceFailure: Throwable) {
            releaseNonce(token.claims.n)
            throw noncePersistenceFailure
        }
    }

    private companion object {
        const val STATUS_ACTIVE = 100
        const val MILLIS_PER_SECOND = 1_000L
    }
}
