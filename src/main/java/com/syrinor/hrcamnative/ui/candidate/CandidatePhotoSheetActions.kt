package com.syrinor.hrcamnative.ui.candidate

import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.syrinor.hrcamnative.candidate.CandidatePhotoAction
import com.syrinor.hrcamnative.candidate.CandidatePhotoFlow

/** Any user action on the sheet restarts its inactivity timeout. */
internal fun touch(lastInteractionMs: MutableLongState) {
    lastInteractionMs.longValue = SystemClock.elapsedRealtime()
}

/** Cancels the flow, drops the captured photo and closes the sheet. */
internal fun dismiss(
    flow: CandidatePhotoFlow,
    onDismiss: () -> Unit,
    capturedPhoto: MutableState<CandidateCapturedPhoto?>,
) {
    flow.dispatch(CandidatePhotoAction.Cancel)
    capturedPhoto.value = null
    onDismiss()
}

@Composable
internal fun searchFieldLabel() = Text("Имя или фамилия")

@Composable
internal fun emptyCandidatesHint() = Text("Сотрудники не найдены")

@Composable
internal fun cancelAddPhotoLabel() = Text("Отмена")

@Composable
internal fun cancelCaptureLabel() = Text("Отмена")

@Composable
internal fun sendPhotoLabel() = Text("Отправить")

@Composable
internal fun retakeLabel() = Text("Переснять")

@Composable
internal fun cancelLabel() = Text("Отмена")

@Composable
internal fun closeLabel() = Text("Закрыть")

@Composable
internal fun retryLabel() = Text("Повторить")
