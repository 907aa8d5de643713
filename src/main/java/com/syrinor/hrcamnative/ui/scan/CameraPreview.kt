/*
 * Shows a CameraX preview and hands its analysis frames to the caller, either raw through onFrame
 * or as upright bitmaps through onBitmap. The executor and CameraBinding are remembered per
 * profile, and a DisposableEffect disposes each binding when it is replaced or leaves composition.
 * The enabled flag and callbacks are read through rememberUpdatedState, so the frame handler built
 * once inside the factory always sees their current values without rebinding. Binding runs on the
 * main executor once ProcessCameraProvider is ready, and is skipped if disposal was requested in
 * the meantime.
 */
package com.syrinor.hrcamnative.ui.scan

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

@Composable
fun CameraPreview(
    modifier: Modifier = Modifier,
    profile: CameraAnalysisProfile = CameraAnalysisProfile.FACE,
    enabled: Boolean = true,
    onFrame: ((ImageProxy) -> Unit)? = null,
    onBitmap: ((Bitmap) -> Unit)? = null,
    onError: ((String) -> Unit)? = null
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered by profile, so a profile change creates a fresh single-thread executor, which in
    // turn keys a fresh CameraBinding.
    val executor = remember(profile) { Executors.newSingleThreadExecutor() }
    val cameraBinding = remember(profile, executor) {
        CameraBinding(executor, profile)
    }
    // The frame handler is captured once when the view is created, so it reads these holders
    // rather than the parameters to pick up later values.
    val latestEnabled = rememberUpdatedState(enabled)
    val latestOnFrame = rememberUpdatedState(onFrame)
    val latestOnBitmap = rememberUpdatedState(onBitmap)
    val latestOnError = rememberUpdatedState(onError)

    // Keyed on the binding, so the previous binding is disposed when the profile changes and when
    // this composable leaves composition.
    DisposableEffect(cameraBinding) {
        onDispose {
            cameraBinding.dispose()
        }
    }

    // Keyed by the binding, so a new profile gets a new view whose listener binds the new
    // binding; the factory below runs once per key.
    key(cameraBinding) {
        AndroidView(
            modifier = modifier,
            factory = { context ->
                PreviewView(context).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    val providerFuture = ProcessCameraProvider.getInstance(context)
                    providerFuture.addListener(
                        Runnable {
                            // The provider future can complete after disposal was requested, so
                            // the flag is checked both before and after get() to avoid binding a
                            // binding being torn down.
                            if (cameraBinding.isDisposalRequested) return@Runnable
                            try {
                                // The listener runs only after the future completes, so get()
                                // returns at once; a failed future throws here and is reported
                                // below.
                                val cameraProvider = providerFuture.get()
                                if (cameraBinding.isDisposalRequested) return@Runnable
                                cameraBinding.bind(
                                    cameraProvider = cameraProvider,
                                    lifecycleOwner = lifecycleOwner,
                                    previewView = this,
                                    frameHandler = { image ->
                                        // While enabled, raw frames go to onFrame, or else are converted to upright
                                        // bitmaps for onBitmap; while disabled they are closed at once.
                                        val frameConsumer = latestOnFrame.value
                                        if (!latestEnabled.value) {
                                            // Disabled, so the frame is closed here to release its buffer.
                                            image.close()
                                        } else if (frameConsumer != null) {
                                            // The frame is not closed on this path, so closing it
                                            // falls to onFrame.
                                            frameConsumer.invoke(image)
                                        } else {
                                            try {
                                                val bitmap = image.toUprightBitmap()
                                                // Stays false if onBitmap throws, so the finally
                                                // block recycles the bitmap; with no onBitmap set,
                                                // the elvis branch recycles it instead.
                                                var handedToConsumer = false
                                                try {
                                                    latestOnBitmap.value?.invoke(bitmap)
                                                        ?: bitmap.recycle()
                                                    handedToConsumer = true
                                                } finally {
                                                    if (!handedToConsumer) bitmap.recycle()
                                                }
                                            } catch (e: Exception) {
                                                // Failures in conversion or in onBitmap are reported
                                                // with a fixed message, and the finally block closes
                                                // the frame in every case.
                                                latestOnError.value?.invoke("Camera frame unavailable")
                                            } finally {
                                                image.close()
                                            }
                                        }
                                    },
                                    requireFrames = latestOnFrame.value != null || latestOnBitmap.value != null,
                                    onError = { errorMessage ->
                                        latestOnError.value?.invoke(errorMessage)
                                    }
                                )
                            } catch (throwable: Exception) {
                                // Errors raised after disposal was requested are dropped rather
                                // than reported.
                                if (!cameraBinding.isDisposalRequested) {
                                    latestOnError.value?.invoke(throwable.message ?: "Camera unavailable")
                                }
                            }
                        },
                        ContextCompat.getMainExecutor(context)
                    )
                }
            }
        )
    }
}

/**
 * Converts the frame with toBitmap and rotates it by imageInfo.rotationDegrees; for example a
 * 640x480 frame with rotation 90 comes back as 480x640, while rotation 0 returns the converted
 * bitmap itself.
 */
fun ImageProxy.toUprightBitmap(): Bitmap {
    val bitmap = toBitmap()
    val rotationDegrees = imageInfo.rotationDegrees
    if (rotationDegrees == 0) return bitmap
    val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
    val rotated = Bitmap.createBitmap(
        bitmap,
        0,
        0,
        bitmap.width,
        bitmap.height,
        matrix,
        true
    )
    // The identity check keeps the returned bitmap from being recycled if createBitmap hands back
    // its source.
    if (rotated !== bitmap) bitmap.recycle()
    return rotated
}
