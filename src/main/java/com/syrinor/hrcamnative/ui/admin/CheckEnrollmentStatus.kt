/*
 * Runs one terminal enrollment status check against the configured server and site, assembling a
 * checker from an API client, a gateway over the enrollment store and a gateway over the terminal
 * identity store, and returns its result.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.data.TerminalIdentityStore
import com.syrinor.hrcamnative.sync.AndroidTerminalIdentityGateway
import com.syrinor.hrcamnative.sync.ApiClient
import com.syrinor.hrcamnative.sync.DataStoreTerminalEnrollmentGateway
import com.syrinor.hrcamnative.sync.TerminalEnrollmentCheckResult
import com.syrinor.hrcamnative.sync.TerminalEnrollmentStatusChecker
import kotlinx.coroutines.CoroutineScope

internal class CheckEnrollmentStatus(
    private val terminalEnrollmentStore: TerminalEnrollmentStore,
    private val context: Context,
    private val cfg: AppConfig,
    private val retry: Boolean,
) {

    suspend operator fun invoke(scope: CoroutineScope): TerminalEnrollmentCheckResult {
        // Each call builds a new checker and client, so nothing is reused between checks; server
        // URL and site id come from the AppConfig snapshot captured at construction rather than a
        // live state, and the retry flag is passed through unchanged.
        return TerminalEnrollmentStatusChecker(
            ApiClient.create(),
            DataStoreTerminalEnrollmentGateway(terminalEnrollmentStore),
            AndroidTerminalIdentityGateway(TerminalIdentityStore(context)),
        ).checkNow(cfg.serverUrl, cfg.siteId, retry)
    }
}
