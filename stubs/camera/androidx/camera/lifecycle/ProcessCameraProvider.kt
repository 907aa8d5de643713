// Stand-in for CameraX's ProcessCameraProvider (a camera is a device, and none is here): only the
// members that the app calls. Binding an ImageAnalysis hands it frames read from the image files
// in the folder that the system property camera.frames names, in name order and repeating, a few
// a second, while the lifecycle is at least started. Preview gets nothing to show.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ProcessCameraProvider private constructor() {
    private val feeds = mutableMapOf<UseCase, ScheduledFuture<*>>()
    private val timer = Executors.newSingleThreadScheduledExecutor()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        val frames = System.getProperty("camera.frames")?.let { File(it).listFiles()?.filter(File::isFile)?.sortedBy { f -> f.name } }
            .orEmpty()
        for (analysis in useCases.filterIsInstance<ImageAnalysis>()) {
            if (frames.isEmpty()) continue
            var next = 0
            val busy = AtomicBoolean(false)
            val feed = Runnable {
                val started = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                val (executor, analyzer) = subscribed(analysis) ?: return@Runnable
                // Like STRATEGY_KEEP_ONLY_LATEST: no new frame while the analyzer holds one.
                if (!started || !busy.compareAndSet(false, true)) return@Runnable
                val bitmap = BitmapFactory.decodeFile(frames[next++ % frames.size].path)
                if (bitmap == null) {
                    busy.set(false)
                    return@Runnable
                }
                executor.execute { analyzer.analyze(FileFrame(bitmap) { busy.set(false) }) }
            }
            feeds[analysis] = timer.scheduleWithFixedDelay({ runCatching { feed.run() } }, 0, FRAME_DELAY_MS, TimeUnit.MILLISECONDS)
        }
        // Every call on this Camera returns null, unlike CameraX, where getCameraControl and
        // getCameraInfo return working objects.
        return Proxy.newProxyInstance(Camera::class.java.classLoader, arrayOf(Camera::class.java)) { _, _, _ -> null } as Camera
    }

    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { feeds.remove(it)?.cancel(false) }
    }

    /** The executor and analyzer that the app set on [analysis], if any. */
    private fun subscribed(analysis: ImageAnalysis): Pair<Executor, ImageAnalysis.Analyzer>? {
        fun field(name: String) = ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(analysis)
        val analyzer = field("mSubscribedAnalyzer") as? ImageAnalysis.Analyzer ?: return null
        val executor = field("mSubscribedAnalyzerExecutor") as? Executor ?: return null
        return executor to analyzer
    }

    /** One frame: an upright RGBA bitmap decoded from a file. */
    private class FileFrame(private val bitmap: Bitmap, private val onClose: () -> Unit) : ImageProxy {
        private var crop = Rect(0, 0, bitmap.width, bitmap.height)
        private val closed = AtomicBoolean(false)

        override fun close() {
            if (closed.compareAndSet(false, true)) onClose()
        }

        override fun getCropRect(): Rect = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, bitmap.width, bitmap.height) }
        override fun getFormat(): Int = android.graphics.PixelFormat.RGBA_8888
        override fun getHeight(): Int = bitmap.height
        override fun getWidth(): Int = bitmap.width
        /**
         * No planes here, while a CameraX RGBA_8888 frame has one plane with its pixels; only
         * toBitmap gives the image.
         */
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
        override fun getImage(): android.media.Image? = null
        override fun toBitmap(): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            // A new clock reading on each call, unlike CameraX, where a frame's timestamp is
            // fixed.
            override fun getTimestamp(): Long = System.nanoTime()
            override fun getRotationDegrees(): Int = 0
            override fun getSensorToBufferTransformMatrix(): Matrix = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
    }

    companion object {
        private const val FRAME_DELAY_MS = 200L
        private val instance by lazy { ProcessCameraProvider() }

        /**
         * The future is already complete here; CameraX completes it after camera setup.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            androidx.camera.core.impl.utils.futures.Futures.immediateFuture(instance)
    }
}
