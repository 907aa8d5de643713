package com.syrinor.hrcamnative.ui.scan

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syrinor.hrcamnative.candidate.CandidatePhotoFileStore
import com.syrinor.hrcamnative.candidate.CandidatePhotoRepository
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.data.TerminalEnrollmentSnapshot
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.ml.MlKitFaceAnalyzer
import com.syrinor.hrcamnative.ui.candidate.CandidateCapturedPhoto
import com.syrinor.hrcamnative.ui.candidate.CandidateEnrollmentGate
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoOwnership
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoSheet
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoUiMode
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * «Добавить меня»: the candidate sheet over the camera. During the countdown each camera frame is
 * checked for exactly one face big enough, the last such frame is the photo, and a saved photo is
 * queued for upload as the employee's one pending submission.
 */
@Composable
internal fun CandidatePhotoHost(onClose: () -> Unit) {
    val context = LocalContext.current
    val db = remember(context) { AppDatabase.get(context) }
    val config by remember(context) { AppConfigStore(context).config }.collectAsStateWithLifecycle<AppConfig?>(null)
    val siteId = config?.siteId
    val employees by remember(siteId) {
        if (siteId != null && siteId > 0) EmployeeRepository(db.employeeDao()).observeBySite(siteId) else emptyFlow()
    }.collectAsStateWithLifecycle(emptyList())
    // Both are null until their stores answer, and the sheet waits for both: it closes at once for
    // a terminal that may not upload, which a site not yet read would look like.
    val enrollment by remember(context) { TerminalEnrollmentStore(context).enrollment }
        .collectAsStateWithLifecycle<TerminalEnrollmentSnapshot?>(null)
    val candidateMode = remember { AtomicReference(CandidatePhotoUiMode.SEARCH) }
    val ownership = remember { CandidatePhotoOwnership() }
    val fileStore = remember(context) { CandidatePhotoFileStore(context) }
    val repository = remember(context) { CandidatePhotoRepository(db.candidatePhotoSubmissionDao(), fileStore) }
    val analyzer = remember { MlKitFaceAnalyzer(MlKitFaceAnalyzer.Mode.ACCURATE) }
    val latestBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val frameProcessing = remember { mutableStateOf(false) }
    val frameBusy = remember { AtomicBoolean(false) }
    val scope = rememberCoroutineScope()
    DisposableEffect(Unit) { CandidateDisposeEffect(candidateMode, ownership, fileStore::delete, analyzer, latestBitmap) }

    CameraPreview(
        modifier = Modifier.fillMaxSize(),
        profile = CameraAnalysisProfile.FACE,
        onBitmap = { bitmap ->
            if (candidateMode.get() == CandidatePhotoUiMode.COUNTDOWN && frameBusy.compareAndSet(false, true)) {
                scope.launch(Dispatchers.Default) {
                    CandidateFrameAnalysis(candidateMode, bitmap, analyzer, frameBusy, frameProcessing, latestBitmap).run()
                }
            } else {
                bitmap.recycle()
            }
        },
    )
    val known = enrollment ?: return
    val site = siteId ?: return
    CandidatePhotoSheet(
        employees = employees,
        enrollmentAllowed = CandidateEnrollmentGate.evaluate(known, site).enabled,
        onCapture = {
            // The snapshot now belongs to the capture, not to the frame analysis.
            val snapshot = latestBitmap.value?.also { latestBitmap.value = null }
            snapshot?.let { bitmap ->
                CandidateSnapshotWriter(candidateMode, ownership, fileStore::delete, fileStore, bitmap).run()
                    ?.let { path -> CandidateCapturedPhoto(path, bitmap) }
            }
        },
        onQueue = { employee, photo ->
            queueCandidatePhoto(ownership.beginQueue(photo.path), ownership, repository, employee, fileStore, photo)
        },
        onDismiss = {
            scope.launch { CandidateCleanupTask(ownership, fileStore::delete).run() }
            onClose()
        },
        onModeChange = { candidateMode.set(it) },
    )
}
