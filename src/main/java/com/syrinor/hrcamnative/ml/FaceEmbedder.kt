/*
 * Turns a face bitmap into an L2-normalized embedding using a memory-mapped TensorFlow Lite model.
 * The constructor uses the GPU delegate when the device supports it and four CPU threads
 * otherwise. If building the interpreter throws a recoverable failure, it rebuilds it on CPU.
 * embed resizes the bitmap to 112x112, runs a batch of two copies and normalizes the first output
 * row. After close, embed fails with an error.
 */
package com.syrinor.hrcamnative.ml

import android.content.Context
import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate

class FaceEmbedder(context: Context) {
    private val inputSize = 112
    private val outputDim = FaceEmbedding.DIMENSION

    private var gpuDelegate: GpuDelegate?
    private var interpreter: Interpreter?

    init {
        val model = loadModel(context, "models/MobileFaceNet.tflite")
        var createdDelegate: GpuDelegate? = null

        interpreter = try {
            val options = Interpreter.Options()
            val compatList = CompatibilityList()
            if (compatList.isDelegateSupportedOnThisDevice) {
                val delegateOptions = compatList.bestOptionsForThisDevice
                val gpu = GpuDelegate(delegateOptions)
                createdDelegate = gpu
                options.addDelegate(gpu)
            } else {
                options.setNumThreads(4)
            }
            Interpreter(model, options)
        } catch (e: Throwable) {
            // Any other Throwable is rethrown; for these failures the half-built delegate is
            // closed and dropped.
            if (!shouldAttemptCpuFaceEmbedderFallback(e)) throw e
            runCatching { createdDelegate?.close() }
            createdDelegate = null
            Interpreter(model, Interpreter.Options().setNumThreads(4))
        }

        // This is null on the CPU path, so close has no delegate to release.
        gpuDelegate = createdDelegate
    }

    fun embed(faceBitmap: Bitmap): FloatArray {
        val scaled = if (faceBitmap.width != inputSize || faceBitmap.height != inputSize) {
            Bitmap.createScaledBitmap(faceBitmap, inputSize, inputSize, true)
        } else {
            faceBitmap
        }

        val singleInput = ImageUtils.toRgbFloatBuffer(scaled, inputSize, 127.5f, 128f)
        // The same face is fed twice as a batch of two; capacity is already in bytes.
        val batchInput = ByteBuffer
            .allocateDirect(singleInput.capacity() * 2)
            .order(ByteOrder.nativeOrder())

        batchInput.put(singleInput)
        // The first put leaves singleInput's position at its limit, so without this rewind the
        // second copy would add nothing.
        singleInput.rewind()
        batchInput.put(singleInput)
        batchInput.rewind()

        // One row of DIMENSION (192) floats per batch entry; only row 0 is returned.
        val output = Array(2) { FloatArray(outputDim) }
        val modelWrapper = interpreter ?: error("FaceEmbedder is closed")
        modelWrapper.run(batchInput, output)
        return ImageUtils.l2Normalize(output[0])
    }

    fun close() {
        val interpreterWrapper = interpreter
        val delegate = gpuDelegate
        // Clearing the fields first keeps the embedder marked closed even if a close throws, and
        // makes a repeat close a no-op.
        interpreter = null
        gpuDelegate = null
        closeRecoverably { interpreterWrapper?.close() }
        closeRecoverably { delegate?.close() }
    }

    /**
     * Swallows the same failures the constructor recovers from, so a failing interpreter close
     * still lets the delegate close run.
     */
    private fun closeRecoverably(closeResource: () -> Unit) {
        try {
            closeResource()
        } catch (e: Throwable) {
            if (!shouldAttemptCpuFaceEmbedderFallback(e)) throw e
        }
    }

    private fun loadModel(context: Context, assetPath: String): MappedByteBuffer {
        // Maps only this asset's byte range, read-only; use closes the descriptor once the map is
        // made.
        context.assets.openFd(assetPath).use { fd ->
            return fd.createInputStream().channel.map(
                FileChannel.MapMode.READ_ONLY,
                fd.startOffset,
                fd.declaredLength,
            )
        }
    }

}

/**
 * True only for an Exception or a LinkageError, so other Errors such as OutOfMemoryError
 * propagate.
 */
fun shouldAttemptCpuFaceEmbedderFallback(failure: Throwable): Boolean =
    failure is Exception || failure is LinkageError
