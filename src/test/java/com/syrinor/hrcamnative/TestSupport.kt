package com.syrinor.hrcamnative

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrserver.HrServer
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** A server stand-in on a free port of this machine, over a fresh data folder. */
fun startServer(employeesJson: String): HrServer {
    val dir = Files.createTempDirectory("hrserver").toFile()
    File(dir, "employees.json").writeText(employeesJson)
    return HrServer(dir).start()
}

fun HrServer.writeEmployees(json: String) = File(dataDir, "employees.json").writeText(json)

/** A photo of target/test-photos (astronaut.png, messi5.jpg: one face each; fruits.jpg: none). */
fun testPhoto(name: String): File = File("target/test-photos", name)

/** Lets the main thread and background work run until [done] or [seconds]. */
fun pumpUntil(seconds: Long = 120, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (!done() && System.nanoTime() < end) com.syrinor.hrcamnative.host.AppStart.runFor(java.time.Duration.ofMillis(100))
    check(done()) { "timed out" }
}

fun configure(context: Context, server: HrServer, siteId: Int) = runBlocking {
    AppConfigStore(context).setConfig(server.url, siteId)
}

/** Runs one worker as WorkManager would, with [input] as its data. */
inline fun <reified W : CoroutineWorker> runWorker(context: Context, input: Data = Data.EMPTY): ListenableWorker.Result {
    val executor = Executors.newSingleThreadExecutor()
    val done = { SettableFuture.create<Void>().apply { set(null) } }
    val params = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.Default,
        WorkManagerTaskExecutor(executor), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
        ProgressUpdater { _, _, _ -> done() }, ForegroundUpdater { _, _, _ -> done() },
    )
    val worker = W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(context, params)
    return runBlocking { worker.doWork() }.also { executor.shutdown() }
}
