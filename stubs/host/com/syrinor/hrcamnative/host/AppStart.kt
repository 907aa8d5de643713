// The start command's host: runs MainActivity in Robolectric through the app's own classes for
// -Drun.seconds (default 20), prints the texts on screen and writes target/screen.png. Not a test:
// surefire runs it only when named (mvn test -Dtest=AppStart).
package com.syrinor.hrcamnative.host

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.syrinor.hrcamnative.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class AppStart {
    @Test
    fun run() {
        DeviceHost.install()
        val seconds = System.getProperty("run.seconds", "20").toLong()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        runFor(Duration.ofSeconds(seconds))
        println("== texts on screen")
        screenTexts(activity.window.decorView).forEach { println(it) }
        val shot = File(System.getProperty("run.screenshot", "target/screen.png"))
        screenshot(activity.window.decorView, shot)
        println("== screenshot: ${shot.absolutePath}")
        controller.pause().stop().destroy()
    }

    companion object {
        /** Lets the app's main thread and its background work run for [duration] of real time. */
        fun runFor(duration: Duration) {
            val end = System.nanoTime() + duration.toNanos()
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(25)
            }
        }

        /** The Text of every semantics node in the window, in tree order. */
        fun screenTexts(root: View): List<String> {
            val texts = mutableListOf<String>()
            fun visit(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
                node.children.forEach(::visit)
            }
            fun walk(view: View) {
                if (view is ViewRootForTest) visit(view.semanticsOwner.unmergedRootSemanticsNode)
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(root)
            return texts
        }

        fun screenshot(root: View, file: File) {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
