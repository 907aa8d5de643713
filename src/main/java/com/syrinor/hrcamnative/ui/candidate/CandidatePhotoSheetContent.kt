/*
 * Renders one screen of a multi-step candidate photo sheet. It picks the content from the step
 * held in the shared CandidatePhotoState and turns button taps into CandidatePhotoAction
 * dispatches on CandidatePhotoFlow. The caller supplies the state holders for the search query,
 * the last-interaction time, the captured photo and the capture hint; rendering and the click
 * handlers read and write them. The steps run from search through countdown and preview to saving,
 * where saveClick or retryClick dispatch an action, call touch and launch the queueing work in the
 * given scope. Every step except Saving offers a button that calls dismiss.
 */
package com.syrinor.hrcamnative.ui.candidate

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrinor.hrcamnative.candidate.CandidatePhotoAction
import com.syrinor.hrcamnative.candidate.CandidatePhotoFlow
import com.syrinor.hrcamnative.candidate.CandidatePhotoState
import com.syrinor.hrcamnative.candidate.CandidatePhotoStep
import com.syrinor.hrcamnative.candidate.CandidateSearch
import com.syrinor.hrcamnative.data.EmployeeEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sheet body: renders the current step of the candidate photo flow. */
internal class CandidatePhotoSheetContent(
    private val employees: List<EmployeeEntity>,
    private val flow: CandidatePhotoFlow,
    private val onDismiss: () -> Unit,
    private val state: State<CandidatePhotoState>,
    private val scope: CoroutineScope,
    private val onQueue: suspend (EmployeeEntity, CandidateCapturedPhoto) -> Boolean,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val lastInteractionMs: androidx.compose.runtime.MutableLongState,
    private val capturedPhoto: androidx.compose.runtime.MutableState<CandidateCapturedPhoto?>,
    private val captureHint: androidx.compose.runtime.MutableState<String?>,
) {
    /**
     * Operator invoke lets the instance be called like a composable function. Because it reads
     * state.value, query, captureHint and capturedPhoto as snapshot state, changing any of them
     * recomposes the sheet.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Binding the step with val lets the Countdown, Done and Error branches read that
            // step's own fields through smart casts.
            when (val step = state.value.step) {
                CandidatePhotoStep.Search -> {
                    Text("Добавить меня", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Найдите себя в списке сотрудников")
                    // Each keystroke stores the new text and calls touch with the interaction
                    // time. The changed query also re-keys the remembered filter below.
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = {
                            query.value = it
                            touch(lastInteractionMs)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { searchFieldLabel() },
                    )
                    // The site id is taken from the first employee. An empty list falls back to 0,
                    // and in that case the filter still receives the empty list.
                    val siteId = employees.firstOrNull()?.siteId ?: 0
                    // The filter is recomputed only when the employee list, the query text or the
                    // derived site id changes. Recompositions for other reasons reuse the previous
                    // result.
                    val filtered = remember(employees, query.value, siteId) {
                        CandidateSearch.filter(employees, query.value, siteId)
                    }
                    // A weight of 1f lets the list take the height left over in the column, which
                    // keeps the cancel button below it visible.
                    LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        if (filtered.isEmpty()) {
                            item { emptyCandidatesHint() }
                        } else {
                            // Employee ids serve as LazyColumn keys, so they must be unique within
                            // filtered. With unique keys, rows keep their identity as the query
                            // narrows the list.
                            items(filtered, key = { it.id }) { employee -> candidateRow(employee, flow, lastInteractionMs) }
                        }
                    }
                    // Cancel here goes through the same dismiss call, with flow, onDismiss and
                    // capturedPhoto, as the cancel buttons in the other steps.
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .semantics { contentDescription = "Отмена добавления фото" },
                        onClick = { dismiss(flow, onDismiss, capturedPhoto) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF10B981),
                        ),
                    ) { cancelAddPhotoLabel() }
                }

                is CandidatePhotoStep.Countdown -> {
                    // Together with the equal-weight spacer after the hint, this spacer centres
                    // the countdown vertically and pushes the cancel button to the bottom.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = step.seconds.toString(),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        style = MaterialTheme.typography.displayLarge,
                        fontWeight = FontWeight.Black,
                        color = Color.Red,
                    )
                    // With no hint, the default guidance text is shown in the fixed colour. A
                    // non-null hint replaces that text and uses the theme's error colour.
                    val hint = captureHint.value
                    Text(
                        text = hint ?: "Смотрите в камеру. В кадре должно быть только ваше лицо",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        color = if (hint == null) Color(0xFF10B981) else MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.weight(1f))
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .semantics { contentDescription = "Отмена съёмки фото" },
                        onClick = { dismiss(flow, onDismiss, capturedPhoto) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF10B981),
                        ),
                    ) { cancelCaptureLabel() }
                }

                CandidatePhotoStep.Preview -> {
                    // The photo is read once here. The image, the enabled flag and the save lambda
                    // therefore all use the same value in this composition.
                    val photo = capturedPhoto.value
                    Text("Проверьте фото", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    if (photo != null) {
                        Image(
                            bitmap = photo.bitmap.asImageBitmap(),
                            contentDescription = "Предпросмотр фото сотрудника",
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    // The button is disabled while no photo exists, and saveClick still rejects a
                    // null photo in case the handler is reached anyway.
                    Button(
                        modifier = Modifier.fillMaxWidth()
                            .semantics { contentDescription = "Отправить фото менеджеру" },
                        enabled = photo != null,
                        onClick = { saveClick(photo, flow, scope, state, lastInteractionMs, onQueue) },
                    ) { sendPhotoLabel() }
                    // Retake clears the photo and the hint before returning to the capture flow.
                    OutlinedButton(
                        modifier = Modifier.fillMaxWidth()
                            .semantics { contentDescription = "Переснять фото" },
                        onClick = { retakeClick(flow, capturedPhoto, captureHint, lastInteractionMs) },
                    ) { retakeLabel() }
                    TextButton(
                        modifier = Modifier.fillMaxWidth()
                            .semantics { contentDescription = "Отмена добавления фото" },
                        onClick = { dismiss(flow, onDismiss, capturedPhoto) },
                    ) { cancelLabel() }
                }

                // This step renders only a progress row with no buttons, so the sheet offers no
                // dismiss or retry until the flow leaves Saving.
                CandidatePhotoStep.Saving -> {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(28.dp))
                        Text("Сохраняем фото…")
                    }
                }

                is CandidatePhotoStep.Done -> {
                    Text("Готово", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // step.queued chooses between the two confirmation texts.
                    Text(
                        if (step.queued) {
                            "Фото сохранено и будет отправлено менеджеру"
                        } else {
                            "Фото отправлено менеджеру на проверку"
                        },
                    )
                    Button(
                        modifier = Modifier.fillMaxWidth()
                            .semantics { contentDescription = "Закрыть подтверждение сохранения фото" },
                        onClick = { dismiss(flow, onDismiss, capturedPhoto) },
                    ) { closeLabel() }
                }

                is CandidatePhotoStep.Error -> {
                    Text("Не удалось сохранить фото", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // The retry button appears only when the error is marked retryable. The cancel
                    // button below is shown in both cases.
                    if (step.retryable) {
                        Button(
                            modifier = Modifier.fillMaxWidth()
                                .semantics { contentDescription = "Повторить сохранение фото" },
                            onClick = {
                                retryClick(flow, scope, capturedPhoto, state, lastInteractionMs, onQueue)
                            },
                        ) { retryLabel() }
                    }
                    TextButton(
                        modifier = Modifier.align(Alignment.End)
                            .semantics { contentDescription = "Отмена добавления фото" },
                        onClick = { dismiss(flow, onDismiss, capturedPhoto) },
                    ) { cancelLabel() }
                }
            }
            // This spacer follows whichever step was rendered and adds a small gap at the bottom
            // of the column.
            Spacer(Modifier.height(4.dp))
        }
    }

    /**
     * The save handler uses the photo captured during composition and the employee from the
     * current flow state. If either is null it returns before dispatching anything.
     */
    private fun saveClick(
        photo: CandidateCapturedPhoto?,
        flow: CandidatePhotoFlow,
        scope: CoroutineScope,
        state: State<CandidatePhotoState>,
        lastInteractionMs: androidx.compose.runtime.MutableLongState,
        onQueue: suspend (EmployeeEntity, CandidateCapturedPhoto) -> Boolean,
    ) {
        if (photo == null) return
        val employee = state.value.employee ?: return
        // Save is dispatched before the coroutine starts, so the flow receives the action before
        // any queue work begins. The click then returns at once while queueCapturedPhoto runs in
        // scope.
        flow.dispatch(CandidatePhotoAction.Save)
        touch(lastInteractionMs)
        // The launched work lives in the caller's scope, not in this composable, so its lifetime
        // follows that scope.
        scope.launch {
            queueCapturedPhoto(onQueue, employee, photo, flow, lastInteractionMs)
        }
    }

    /**
     * Clearing the photo and hint before dispatching Retake means the next countdown shows the
     * default guidance instead of a stale hint. The Preview step then finds no old photo.
     */
    private fun retakeClick(
        flow: CandidatePhotoFlow,
        capturedPhoto: androidx.compose.runtime.MutableState<CandidateCapturedPhoto?>,
        captureHint: androidx.compose.runtime.MutableState<String?>,
        lastInteractionMs: androidx.compose.runtime.MutableLongState,
    ) {
        capturedPhoto.value = null
        captureHint.value = null
        flow.dispatch(CandidatePhotoAction.Retake)
        touch(lastInteractionMs)
    }

    /**
     * Unlike saveClick, retry reads the photo from capturedPhoto at click time rather than
     * receiving it. A missing photo or employee ends the handler silently without dispatching
     * Retry.
     */
    private fun retryClick(
        flow: CandidatePhotoFlow,
        scope: CoroutineScope,
        capturedPhoto: androidx.compose.runtime.MutableState<CandidateCapturedPhoto?>,
        state: State<CandidatePhotoState>,
        lastInteractionMs: androidx.compose.runtime.MutableLongState,
        onQueue: suspend (EmployeeEntity, CandidateCapturedPhoto) -> Boolean,
    ) {
        val photo = capturedPhoto.value ?: return
        val employee = state.value.employee ?: return
        // Retry is dispatched and touch is called before retryQueue is launched, following the
        // same order as saveClick.
        flow.dispatch(CandidatePhotoAction.Retry)
        touch(lastInteractionMs)
        scope.launch {
            retryQueue(onQueue, employee, photo, flow, lastInteractionMs)
        }
    }
}
