package com.syrinor.hrcamnative.ui.qr

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

/** Runs a preparation action with a per-attempt timeout and retries, reporting progress as a flow. */
class QrPreparationController(
    private val attempts: Int = 3,
    private val delayMs: Long = 1_000L,
    private val timeoutMs: Long = 5_000L,
) {
    /**
     * Worst case with defaults: 3 × 5000 ms timeouts plus 2 × 1000 ms delays = 17 s before Failed.
     */
    init {
        require(attempts > 0)
        require(delayMs >= 0)
        require(timeoutMs > 0)
    }

    fun prepare(sync: suspend () -> Unit): Flow<QrPreparationState> = flow {
        emit(QrPreparationState.Preparing)
        repeat(attempts) { attempt ->
            val succeeded = try {
                withTimeout(timeoutMs) { sync() }
                true
            } catch (e: TimeoutCancellationException) {
                false
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Throwable) {
                false
            }

            if (succeeded) {
                // Emitted outside the try, so a failing collector is not taken for a failed attempt.
                emit(QrPreparationState.Ready)
                return@flow
            }
            if (attempt == attempts - 1) {
                emit(QrPreparationState.Failed)
            } else {
                delay(delayMs)
            }
        }
    }
}
