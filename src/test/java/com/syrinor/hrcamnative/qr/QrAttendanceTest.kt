/*
 * Exercises QR attendance against a local HR server. Setup syncs employees for sites 1 and 2 and
 * the QR signing keys, moves the system clock two seconds forward, and builds QrAttendanceService
 * from the same stores and repositories the scan screen uses. Tests then feed server-issued tokens
 * either to the view model or straight to process, and check each refusal result, the token
 * parser, the trusted clock, nonce claiming and how the preparation flow treats a failing
 * collector. Within one test the database keeps what earlier scans wrote, which the refusal test
 * relies on for AlreadyUsed and Duplicate.
 */
package com.syrinor.hrcamnative.qr

import android.content.Context
import android.os.SystemClock
import com.syrinor.hrcamnative.attendance.AttendanceRecorder
import com.syrinor.hrcamnative.attendance.AttendanceType
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.AttendanceRepository
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.data.QrSecurityStore
import com.syrinor.hrcamnative.data.UsedQrNonceRepository
import com.syrinor.hrcamnative.host.DeviceHost
import com.syrinor.hrcamnative.startServer
import com.syrinor.hrcamnative.sync.ApiClient
import com.syrinor.hrcamnative.sync.EmployeeSyncService
import com.syrinor.hrcamnative.sync.QrSecuritySyncService
import com.syrinor.hrcamnative.sync.SyncStateStore
import com.syrinor.hrcamnative.ui.qr.QrPreparationController
import com.syrinor.hrcamnative.ui.qr.QrPreparationState
import com.syrinor.hrcamnative.ui.qr.QrScanViewModel
import com.syrinor.hrcamnative.ui.scan.ScanOverlay
import com.syrinor.hrserver.HrServer
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class QrAttendanceTest {
    private lateinit var context: Context
    private lateinit var server: HrServer
    private lateinit var service: QrAttendanceService

    @Before
    fun setUp() = runBlocking {
        context = DeviceHost.install()
        server = startServer(
            """[{"id":101,"siteId":1,"name":"Анна"},{"id":102,"siteId":1,"name":"Борис","status":0},
               {"id":201,"siteId":2,"name":"Иван"}]""",
        )
        val db = AppDatabase.get(context)
        // Both sites are loaded so employee 201 exists locally and its token fails with WrongSite,
        // not EmployeeNotFound.
        EmployeeSyncService(ApiClient.create(), EmployeeRepository(db.employeeDao()), SyncStateStore(context)).bootstrap(server.url, 1)
        EmployeeSyncService(ApiClient.create(), EmployeeRepository(db.employeeDao()), SyncStateStore(context)).bootstrap(server.url, 2)
        // Fetches the key set the token signatures are checked against, including the server's key
        // id.
        QrSecuritySyncService(context).sync(server.url)
        // The terminal's clock moves on past the second the server's tokens are issued in.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // As QrScanScreen builds it.
        service = QrAttendanceService(
            QrSecurityStore(context), TrustedClock(AndroidTrustedTimeProvider(context)), EmployeeRepository(db.employeeDao()),
            UsedQrNonceRepository(db.usedQrNonceDao(), db), AttendanceRecorder(AttendanceRepository(db.attendanceDao())),
        )
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Every scan is for site 1 and passes the current elapsed realtime of the shadowed clock.
     */
    private fun scan(token: String) = runBlocking { service.process(token, 1, SystemClock.elapsedRealtime()) }

    @Test
    fun aServerTokenShownToTheCameraRecordsEntry() = runBlocking {
        // With Unconfined dispatchers the processing runs inline on the caller; the test takes a
        // frame slot with tryAcquireFrame and hands it back with the decoded token text.
        val model = QrScanViewModel(service, { 1 }, Dispatchers.Unconfined, Dispatchers.Unconfined)
        val frame = model.tryAcquireFrame()!!
        model.processFrame(frame, server.qrToken(101))
        val shown = withTimeout(10_000) { model.uiState.first { it.overlay != ScanOverlay.None } }
        assertEquals(ScanOverlay.Success("Анна", AttendanceType.ENTRY), shown.overlay)
        // The scan stored exactly one row, for employee 101, still unsynced.
        val row = AppDatabase.get(context).attendanceDao().recent(1).single()
        assertEquals("101", row.employeeId)
        assertEquals("UNSYNCED", row.syncStatus)
    }

    @Test
    fun eachRefusalHasItsOwnOutcome() {
        val token = server.qrToken(101)
        assertTrue(scan(token) is QrAttendanceResult.Recorded)
        // Reusing the same token fails on its already used nonce before any duplicate rule is
        // applied.
        assertEquals(QrAttendanceResult.AlreadyUsed, scan(token))
        // A new token within the 60 s window is a duplicate mark and records nothing.
        assertEquals(QrAttendanceResult.Duplicate("Анна"), scan(server.qrToken(101)))
        // Issued 120 s ago, so the token is already past its expiry.
        assertEquals(QrAttendanceResult.Expired, scan(server.qrToken(101, Instant.now().epochSecond - 120)))
        assertEquals(QrAttendanceResult.WrongSite, scan(server.qrToken(201)))
        assertEquals(QrAttendanceResult.EmployeeNotFound, scan(server.qrToken(999)))
        // Employee 102 has status 0 and gets Unsupported instead of a mark.
        assertEquals(QrAttendanceResult.Unsupported, scan(server.qrToken(102)))
        // The key id "other" is not among the synced keys.
        assertEquals(QrAttendanceResult.InvalidSignature, scan(server.qrToken(101, keyId = "other")))
        val parts = server.qrToken(101).split('.')
        // The prefix and payload of one valid token with the signature of another must fail the
        // signature check.
        assertEquals(QrAttendanceResult.InvalidSignature, scan("${parts[0]}.${parts[1]}.${server.qrToken(102).split('.')[2]}"))
        // Text that is not a token at all.
        assertEquals(QrAttendanceResult.Unsupported, scan("https://example.org"))
        // Of all the scans above, only the first stored a row.
        assertEquals(1, runBlocking { AppDatabase.get(context).attendanceDao().recent(10) }.size)
    }

    @Test
    fun withoutATrustedTimeNoTokenIsAccepted() = runBlocking {
        // An anchor with boot count 99; as the clock test below shows, an anchor from another boot
        // gives RequiresSync.
        QrSecurityStore(context).updateAnchor(TrustedTimeAnchor(0L, SystemClock.elapsedRealtime(), 99))
        assertEquals(QrAttendanceResult.TimeSyncRequired, scan(server.qrToken(101)))
    }

    @Test
    fun tokenCodecRefusesMalformedTokens() {
        // A token is three dot-separated parts: prefix, payload and signature.
        val (prefix, payload, signature) = server.qrToken(101).split('.')
        assertTrue(QrTokenCodec.parse("$prefix.$payload.$signature") is QrParseResult.Valid)
        fun encode(json: String) = HrServer.b64url(json.toByteArray())
        // Refused in turn: another prefix, padding in the payload, a fourth part, an exp of 71, an
        // extra field x, eid 0, and a non-ASCII character after the signature.
        val refused = listOf(
            "HRC2.$payload.$signature",
            "$prefix.$payload=.$signature",
            "$prefix.$payload.$signature.x",
            "$prefix.${encode("""{"v":1,"eid":5,"iat":10,"exp":71,"n":"a","kid":"k"}""")}.$signature",
            "$prefix.${encode("""{"v":1,"eid":5,"iat":10,"exp":70,"n":"a","kid":"k","x":1}""")}.$signature",
            "$prefix.${encode("""{"v":1,"eid":0,"iat":10,"exp":70,"n":"a","kid":"k"}""")}.$signature",
            "$prefix.$payload.$signature" + "é",
        )
        refused.forEach { assertTrue(it, QrTokenCodec.parse(it) is QrParseResult.Invalid) }
    }

    @Test
    fun trustedClockNeedsAnAnchorOfThisBootAndForwardTime() {
        val provider = object : TrustedTimeProvider {
            override fun elapsedRealtimeMs() = 8_000L
            override fun bootCount() = 3
        }
        val clock = TrustedClock(provider)
        // Anchor of 1000000 wall ms at elapsed 5000 on boot 3; the provider reports elapsed 8000
        // on boot 3, so now is 1000000 + (8000 − 5000) = 1003000. A different boot, an anchor
        // elapsed time later than the current one, and no anchor all require a sync.
        assertEquals(TrustedNow.Available(1_003_000L), clock.now(TrustedTimeAnchor(1_000_000L, 5_000L, 3)))
        assertEquals(TrustedNow.RequiresSync, clock.now(TrustedTimeAnchor(1_000_000L, 5_000L, 2)))
        assertEquals(TrustedNow.RequiresSync, clock.now(TrustedTimeAnchor(1_000_000L, 9_000L, 3)))
        assertEquals(TrustedNow.RequiresSync, clock.now(null))
    }

    @Test
    fun aNonceIsClaimedOnceUntilReleasedOrExpired() = runBlocking {
        val db = AppDatabase.get(context)
        val nonces = UsedQrNonceRepository(db.usedQrNonceDao(), db)
        val future = System.currentTimeMillis() + 60_000
        assertTrue(nonces.claim("n1", future))
        // A second claim of an unexpired nonce fails; release frees it so it can be claimed again.
        assertFalse(nonces.claim("n1", future))
        nonces.release("n1")
        assertTrue(nonces.claim("n1", future))
        // n2 is claimed already expired; purgeExpired removes exactly that row while n1 stays,
        // after which n2 can be claimed again.
        assertTrue(nonces.claim("n2", System.currentTimeMillis() - 1))
        assertEquals(1, nonces.purgeExpired(System.currentTimeMillis()))
        assertTrue(nonces.claim("n2", future))
    }

    @Test
    fun aFailingCollectorIsNotAFailedPreparation() = runBlocking {
        var syncs = 0
        val thrown = runCatching {
            // The collector throws on Ready; the same exception reaches the caller and the sync
            // lambda ran only once, so the error was not handled as a failed preparation.
            QrPreparationController(delayMs = 0).prepare { syncs++ }.collect { if (it == QrPreparationState.Ready) error("collector") }
        }.exceptionOrNull()
        assertEquals("collector", thrown?.message)
        assertEquals(1, syncs)
    }
}
