/*
 * Runs the employee bootstrap sync for the configured server and site, then a QR security sync,
 * and returns only the employee result; the two calls run one after the other.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context

import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.sync.ApiClient
import com.syrinor.hrcamnative.sync.EmployeeSyncResult
import com.syrinor.hrcamnative.sync.EmployeeSyncService
import com.syrinor.hrcamnative.sync.QrSecuritySyncService
import com.syrinor.hrcamnative.sync.SyncStateStore

internal suspend fun employeeSyncAndQrSecurity(
    context: Context,
    config: AppConfig,
): EmployeeSyncResult {
    // Dependencies are built anew on each call, and bootstrap finishes before QR sync starts, so
    // an exception thrown by bootstrap propagates and QR sync never runs.
    val employeeSync = EmployeeSyncService(
        api = ApiClient.create(),
        repo = EmployeeRepository(AppDatabase.get(context).employeeDao()),
        state = SyncStateStore(context),
    ).bootstrap(
        server = config.serverUrl,
        siteId = config.siteId,
    )
    // QR security sync is best-effort; its failure doesn't change the result.
    runCatching {
        QrSecuritySyncService(context).sync(config.serverUrl)
    }
    return employeeSync
}
