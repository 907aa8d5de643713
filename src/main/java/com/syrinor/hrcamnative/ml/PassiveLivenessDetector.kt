/*
 * Scores a face for passive liveness by running two TensorFlow Lite models, each on its own scaled
 * crop of the frame around the face box. Both models load from memory-mapped assets at
 * construction and are kept until close. Their three-class outputs are summed, and the strongest
 * class decides the verdict and its confidence.
 */
package com.syrinor.hrcamnative.ml

import android.content.Context
import android.graphics.Bitmap
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

class PassiveLivenessDetector(context: Context) {
    private val inputSize = 80
    /**
     * Scales pair with interpreters by index, so both lists must keep the same order and length.
     */
    private val scales = listOf(2.7f, 4.0f)

    private val interpreters = listOf(
        Interpreter(
            loadModel(context, "models/spoof_model_scale_2_7.tflite"),
            Interpreter.Options().apply { setNumThreads(2) }
        ),
        Interpreter(
            loadModel(context, "models/spoof_model_scale_4_0.tflite"),
            Interpreter.Options().apply { setNumThreads(2) }
        )
    )

    fun analyze(
        frame: Bitmap,
        faceX: Int,
        faceY: Int,
        faceW: Int,
        faceH: Int
    ): PassiveLivenessResult {
        // Running total of each class score across both models.
        val sum = FloatArray(3)

        for (i in interpreters.indices) {
            // The crop box comes from the frame size, the face box and this model's scale. It is
            // then resized to inputSize and packed into the float buffer the model reads.
            val crop = ScaledBox.get(
                frame.width,
                frame.height,
                faceX,
                faceY,
                faceW,
                faceH,
                scales[i]
            )
            val resized = ImageUtils.cropAndResize(frame, crop, inputSize)
            val input = ImageUtils.toBgrRawFloatBuffer(resized, inputSize)
            val output = arrayOf(FloatArray(3))
            interpreters[i].run(input, output)

            for (j in 0 until 3) {
                sum[j] += output[0][j]
            }
        }

        // The comparison is strict, so a tie keeps the lower class index. For example, sums [0.2,
        // 1.5, 0.3] pick class 1 with confidence 0.75.
        var top = 0
        for (i in 1..2) {
            if (sum[i] > sum[top]) {
                top = i
            }
        }

        // Class 1 means live; confidence is the winning score averaged over both models.
        return PassiveLivenessResult(top == 1, sum[top] / 2f)
    }

    fun close() {
        interpreters.forEach { it.close() }
    }

    /**
     * Maps only the model's byte range within the asset file, starting at its offset. The mapped
     * buffer stays valid after use closes the descriptor.
     */
    private fun loadModel(context: Context, assetPath: String): MappedByteBuffer {
        context.assets.openFd(assetPath).use { fd ->
            return fd.createInputStream().channel.map(
                FileChannel.MapMode.READ_ONLY,
                fd.startOffset,
                fd.declaredLength
            )
        }
    }
}
