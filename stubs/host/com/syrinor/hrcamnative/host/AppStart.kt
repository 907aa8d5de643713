// The start command's host: runs MainActivity in Robolectric through the app's own classes for
// -Drun.seconds (default 20), prints the texts on screen and writes target/screen.png. A person's
// input comes from -Drun.script=FILE, one step a line, done in order before the remaining time:
//   tap TEXT            clicks the element showing TEXT (or described by it)
//   type LABEL = VALUE  types VALUE into the text field labelled LABEL
//   wait SECONDS        lets the app run
//   print               prints the texts on screen
//   shot FILE           writes a screenshot
//   back                presses the back button
// Not a test: surefire runs it only when named (mvn test -Dtest=AppStart).
package com.syrinor.hrcamnative.host

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChromiumWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class AppStart {
    @Test
    fun run() {
        DeviceHost.install()
        val seconds = System.getProperty("run.seconds", "20").toLong()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val start = System.nanoTime()
        runFor(Duration.ofSeconds(2))
        System.getProperty("run.script")?.let { File(it).readLines() }.orEmpty()
            .map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { step ->
                println("> $step")
                val command = step.substringBefore(' ')
                val argument = step.substringAfter(' ', "").trim()
                when (command) {
                    "tap" -> tap(argument)
                    "type" -> type(argument.substringBefore('=').trim(), argument.substringAfter('=').trim())
                    "wait" -> runFor(Duration.ofMillis((argument.toDouble() * 1000).toLong()))
                    "print" -> screenTexts().forEach { println("  $it") }
                    "shot" -> screenshot(activity.window.decorView, File(argument))
                    "back" -> activity.onBackPressedDispatcher.onBackPressed()
                    else -> error("unknown step: $step")
                }
                runFor(Duration.ofMillis(500))
            }
        runFor(Duration.ofNanos(Duration.ofSeconds(seconds).toNanos() - (System.nanoTime() - start)))
        println("== texts on screen")
        screenTexts().forEach { println(it) }
        val shot = File(System.getProperty("run.screenshot", "target/screen.png"))
        screenshot(activity.window.decorView, shot)
        println("== screenshot: ${shot.absolutePath}")
        controller.pause().stop().destroy()
    }

    companion object {
        /** Clicks the element that shows [text] or is described by it. */
        fun tap(text: String) = perform(text) { it.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() }

        /** Types [value] into the text field labelled [label]. */
        fun type(label: String, value: String) = perform(label, editable = true) {
            it.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(value))
        }

        /**
         * Runs [action] on the last element whose text or description is [text], waiting up to 10 s
         * for it to show, as a person waits for the screen; fails when it never does.
         */
        private fun perform(text: String, editable: Boolean = false, action: (SemanticsNode) -> Boolean?) {
            val end = System.nanoTime() + 10_000_000_000L
            while (true) {
                val node = rootViews().flatMap { view -> semanticsNodes(view, merged = true) }.lastOrNull { node ->
                    val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                    text in texts && (!editable || SemanticsActions.SetText in node.config) &&
                        (editable || SemanticsActions.OnClick in node.config)
                }
                if (node != null) {
                    check(action(node) == true) { "\"$text\" did not take the action" }
                    return
                }
                check(System.nanoTime() < end) { "nothing on screen shows \"$text\": ${screenTexts()}" }
                runFor(Duration.ofMillis(100))
            }
        }

        /**
         * Lets the app's main thread and its background work run for [duration] of real time; the
         * main thread's clock moves on as much as real time does.
         */
        fun runFor(duration: Duration) {
            val end = System.nanoTime() + duration.toNanos()
            var last = System.nanoTime()
            val frame = android.graphics.Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
            while (System.nanoTime() < end) {
                DeviceHost.tick()
                // State written outside a frame (a click) reaches Compose as on a device, where its
                // snapshot manager runs in the process from the first composition on.
                androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
                // The display draws each frame, which is when Compose measures what changed.
                rootViews().forEach { it.draw(frame) }
                Thread.sleep(20)
                val now = System.nanoTime()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
                last = now
            }
        }

        /** Every window of this run of the app: the activity's and any dialog's, oldest first. */
        fun rootViews(): List<View> {
            val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
            @Suppress("UNCHECKED_CAST")
            val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
                .get(WindowManagerGlobal.getInstance()) as List<View>
            return synchronized(views) { views.toList() }.filter { it.context.applicationContext === app }
        }

        /** The semantics nodes of one window, in tree order. */
        fun semanticsNodes(root: View, merged: Boolean = false): List<SemanticsNode> {
            val nodes = mutableListOf<SemanticsNode>()
            fun visit(node: SemanticsNode) {
                nodes += node
                node.children.forEach(::visit)
            }
            fun walk(view: View) {
                if (view is ViewRootForTest) {
                    visit(if (merged) view.semanticsOwner.rootSemanticsNode else view.semanticsOwner.unmergedRootSemanticsNode)
                }
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(root)
            return nodes
        }

        /** The texts on screen, window by window, in tree order. */
        fun screenTexts(vararg roots: View = rootViews().toTypedArray()): List<String> =
            roots.flatMap { semanticsNodes(it) }.flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }

        fun screenshot(root: View, file: File) {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
