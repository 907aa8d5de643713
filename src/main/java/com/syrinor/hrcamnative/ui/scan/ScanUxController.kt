/*
 * Maps each recognition event to the text and flags the scan screen shows. Consecutive Unknown or
 * Spoof events share one timer, started by the first of them; any other event clears it. The
 * longer such a run lasts, the stronger the message. Callers must pass nowMs from one clock, since
 * elapsed time is a plain subtraction.
 */
package com.syrinor.hrcamnative.ui.scan

class ScanUxController(
    private val softHintAfterMs: Long = 2_500L,
    private val fallbackAfterMs: Long = 7_000L,
) {
    /**
     * Start time of the current Unknown or Spoof run, or null when no run is active.
     */
    private var unknownStartedAtMs: Long? = null

    fun onRecognition(event: ScanRecognitionEvent, nowMs: Long): ScanUiState = when (event) {
        ScanRecognitionEvent.NoFace -> {
            resetUnknownWindow()
            ScanUiState(status = "ПОИСК ЛИЦА", helper = "Посмотрите в камеру")
        }

        ScanRecognitionEvent.FaceDetected -> {
            resetUnknownWindow()
            scanning()
        }

        ScanRecognitionEvent.Unknown,
        ScanRecognitionEvent.Spoof,
        -> unknownState(nowMs)

        ScanRecognitionEvent.NeedBlink -> {
            resetUnknownWindow()
            ScanUiState(status = "МОРГНИТЕ", helper = "Это быстрая проверка живого лица")
        }

        ScanRecognitionEvent.TooFar -> {
            resetUnknownWindow()
            ScanUiState(status = "ПОДОЙДИТЕ БЛИЖЕ", helper = "Лицо должно быть внутри рамки")
        }

        ScanRecognitionEvent.Recognized -> {
            resetUnknownWindow()
            ScanUiState(status = "OK")
        }

        ScanRecognitionEvent.Duplicate -> {
            resetUnknownWindow()
            ScanUiState(status = "УЖЕ ПРИНЯТО", helper = "Повторная отметка не нужна")
        }

        ScanRecognitionEvent.Error -> {
            resetUnknownWindow()
            ScanUiState(status = "ПРОДОЛЖАЕМ СКАНИРОВАНИЕ", helper = "Оставайтесь перед камерой")
        }

        // This event and the timed-out Unknown branch are the only ones that set showFallback.
        ScanRecognitionEvent.CameraUnavailable -> {
            resetUnknownWindow()
            ScanUiState(
                status = "КАМЕРА НЕДОСТУПНА",
                helper = "Проверьте доступ к камере",
                showFallback = true,
            )
        }
    }

    private fun unknownState(nowMs: Long): ScanUiState {
        // The first event of a run stores nowMs, so its elapsed time is 0 and it shows the plain
        // scanning state.
        val startedAt = unknownStartedAtMs ?: nowMs.also { unknownStartedAtMs = it }
        val elapsed = nowMs - startedAt
        // The longer threshold is checked first so it wins; with the defaults, 3000 ms shows the
        // hint and 7000 ms shows the fallback.
        return when {
            elapsed >= fallbackAfterMs -> ScanUiState(
                status = "НЕ УДАЛОСЬ РАСПОЗНАТЬ",
                helper = "Попробуйте ещё раз или обратитесь к администратору",
                showFallback = true,
            )

            elapsed >= softHintAfterMs -> ScanUiState(
                status = "ПОКА НЕ РАСПОЗНАЛИ",
                helper = "Посмотрите прямо в камеру",
            )

            else -> scanning()
        }
    }

    private fun scanning(): ScanUiState =
        ScanUiState(status = "СКАНИРУЕМ", helper = "Оставайтесь неподвижно")

    private fun resetUnknownWindow() {
        unknownStartedAtMs = null
    }
}
