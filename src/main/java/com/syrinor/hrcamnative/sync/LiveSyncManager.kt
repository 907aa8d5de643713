/*
 * Drives background sync of employee data against a configured server on IO coroutines. start
 * launches three jobs: a loop that waits 5 s and then repeats every 90 s, running a bootstrap when
 * an hour has passed since the last one and an incremental sync otherwise; a one-off QR security
 * sync; and a watcher that reruns bootstrap when the stored config changes. Each sync re-reads the
 * config and does nothing while the server URL is blank or the site id is not positive. stop
 * cancels the loop and the watcher, but not the one-off QR job.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

class LiveSyncManager(private val context: Context) {
    private var job: Job? = null
    private var configJob: Job? = null
    private val incrementalIntervalMs = 90_000L
    /**
     * One hour, 3,600,000 ms.
     */
    private val bootstrapIntervalMs = 60 * 60 * 1000L

    fun start(scope: CoroutineScope) {
        // While the loop is active, a second call returns before launching anything, so the
        // watcher is not started twice.
        if (job?.isActive == true) return
        job = scope.launchReliably(Dispatchers.IO) {
                loop()
            }
        scope.launchReliably(Dispatchers.IO) { runQrSecuritySync() }
        // drop(1) skips the config the flow emits first, which the loop's first pass already
        // bootstraps; only later distinct changes trigger a bootstrap.
        configJob = scope.launchReliably(Dispatchers.IO) {
                AppConfigStore(context).config
                    .distinctUntilChanged()
                    .drop(1)
                    .collect {
                        runReliably { runBootstrap() }
                    }
            }
    }

    fun stop() {
        job?.cancel()
        job = null
        configJob?.cancel()
        configJob = null
    }

    /**
     * Works without start having been called and uses the caller's scope, not the loop's job.
     */
    fun syncNow(scope: CoroutineScope) {
        scope.launchReliably(Dispatchers.IO) {
            runIncremental()
            ImmediateSync.enqueueEventSyncNow(context)
        }
    }

    // Runs a full bootstrap at most once per bootstrapIntervalMs, incremental syncs otherwise.
    private suspend fun loop() {
        delay(5_000)
        // Zero makes the first pass a bootstrap, since the current time minus 0 exceeds one hour.
        var lastBootstrapAt = 0L
        while (true) {
            runReliably {
                val now = System.currentTimeMillis()
                if (now - lastBootstrapAt >= bootstrapIntervalMs) {
                    runBootstrap()
                    // Set only after runBootstrap returns, so a bootstrap that throws leaves the
                    // timestamp unchanged.
                    lastBootstrapAt = now
                } else {
                    runIncremental()
                }
                ImmediateSync.enqueueEventSyncNow(context)
            }
            delay(incrementalIntervalMs)
        }
    }

    private suspend fun runIncremental() {
        val (config, syncService) = build() ?: return
        // A QR sync failure is swallowed so the employee sync below still runs.
        runCatching { QrSecuritySyncService(context).sync(config.serverUrl) }
        syncService.incremental(config.serverUrl, config.siteId)
    }

    private suspend fun runQrSecuritySync() {
        val config = AppConfigStore(context).config.first()
        if (config.serverUrl.isBlank() || config.siteId <= 0) return
        QrSecuritySyncService(context).sync(config.serverUrl)
    }

    private suspend fun runBootstrap() {
        val (config, syncService) = build() ?: return
        runCatching { QrSecuritySyncService(context).sync(config.serverUrl) }
        syncService.bootstrap(config.serverUrl, config.siteId)
    }

    private suspend fun build(): Pair<AppConfig, EmployeeSyncService>? {
        val config = AppConfigStore(context).config.first()
        // Returning null makes runIncremental and runBootstrap return without syncing.
        if (config.serverUrl.isBlank() || config.siteId <= 0) return null
        val db = AppDatabase.get(context)
        val syncService = EmployeeSyncService(
            ApiClient.create(),
            EmployeeRepository(db.employeeDao()),
            SyncStateStore(context)
        )
        return config to syncService
    }
}
