/*
 * Background WorkManager job that waits until recognition is idle, then keeps asking
 * EmbeddingRebuilder to rebuild the next eligible employee until nothing is tried or recognition
 * becomes busy. It succeeds without doing anything when the server URL is blank or the site id is
 * not positive, and any exception makes WorkManager retry.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeRepository
import kotlinx.coroutines.flow.first

/**
 * 逐个补刷员工 embedding,复用 EmbeddingRebuilder。异常→retry。
 */
class EmbeddingRecoveryWorker(
    ctx: Context, params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val config = AppConfigStore(applicationContext).config.first()
        if (config.serverUrl.isBlank() || config.siteId <= 0) return Result.success()

        // 等待识别空闲后再开始补刷。
        RecognitionWorkGate.processWide.awaitIdle()

        val db = AppDatabase.get(applicationContext)
        val enroller = PhotoEnroller(applicationContext)
        return try {
            val rebuilder = EmbeddingRebuilder(
                EmployeeRepository(db.employeeDao()), enroller
            )
            // 识别空闲时持续补刷,直至没有可补的员工。
            while (RecognitionWorkGate.processWide.isIdle()) {
                if (!rebuilder.rebuildNextEligible(config.serverUrl, config.siteId).tried) break
            }
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        } finally {
            // Runs on every exit from the try, including the success, retry and early-break paths.
            enroller.close()
        }
    }
}
