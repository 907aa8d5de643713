// Stand-in for ML Kit's face detection (not served at all): faces are found by OpenCV's
// frontal-face cascade (org.openpnp:opencv; the cascade file is Debian's opencv-data, or the one
// that the system property mlkit.face.cascade names). Only the members that the app calls.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.objdetect.CascadeClassifier

interface FaceDetector : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>>

    override fun close()
}

object FaceDetection {
    private val cascade: CascadeClassifier by lazy {
        loadNativeLibrary()
        val path = System.getProperty("mlkit.face.cascade", "/usr/share/opencv4/lbpcascades/lbpcascade_frontalface.xml")
        CascadeClassifier(path).also { check(!it.empty()) { "face cascade not found: $path" } }
    }

    /**
     * OpenCV's native library from the jar, loaded here so that it binds to the class loader of
     * OpenCV's classes, which is this one's.
     */
    private fun loadNativeLibrary() {
        val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "ARMv8" else "x86_64"
        val name = "nu/pattern/opencv/linux/$arch/libopencv_java490.so"
        val library = File.createTempFile("opencv", ".so").apply { deleteOnExit() }
        checkNotNull(FaceDetection::class.java.classLoader.getResourceAsStream(name)) { "missing $name" }
            .use { input -> library.outputStream().use { input.copyTo(it) } }
        // Through reflection: a host such as Robolectric may intercept direct System.load calls.
        System::class.java.getMethod("load", String::class.java).invoke(null, library.path)
    }

    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        override fun process(image: InputImage): Task<List<Face>> = try {
            Tasks.forResult(detect(image, options))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

        override fun close() = Unit
    }

    private fun detect(image: InputImage, options: FaceDetectorOptions): List<Face> {
        // First, as it loads the native library that the Mat below needs.
        val classifier = cascade
        val width = image.bitmap.width
        val height = image.bitmap.height
        val gray = ByteArray(width * height)
        image.argbPixels().forEachIndexed { i, argb ->
            val r = argb shr 16 and 0xff
            val g = argb shr 8 and 0xff
            val b = argb and 0xff
            gray[i] = ((r * 299 + g * 587 + b * 114) / 1000).toByte()
        }
        val mat = Mat(height, width, CvType.CV_8UC1)
        mat.put(0, 0, gray)
        val found = MatOfRect()
        val min = (options.minFaceSize * width).toDouble()
        synchronized(classifier) { classifier.detectMultiScale(mat, found, 1.1, 4, 0, Size(min, min), Size()) }
        mat.release()
        return found.toArray().map { Face(Rect(it.x, it.y, it.x + it.width, it.y + it.height)) }
    }
}
