// Stand-in for the WebView engine (Robolectric's WebView runs no script): each WebView is a page
// of a headless Chromium (Debian's chromium), driven over the DevTools protocol. Every request of
// the page goes through the app's WebViewClient.shouldInterceptRequest, onPageStarted and
// onPageFinished reach the app's client, @JavascriptInterface objects are bound into the page,
// evaluateJavascript runs in it, and the page's camera is granted only when the app's
// WebChromeClient.onPermissionRequest grants it. Chromium's fake camera shows the picture that the
// system property webview.camera names (a still picture, made into a video here), or a test
// pattern. Used through @Config(shadows = [ChromiumWebView::class]).
package com.syrinor.hrcamnative.host

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ChromiumWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    private val interfaces = ConcurrentHashMap<String, Any>()
    private var session: String? = null

    /** The page of this view, made on first use. */
    private fun session(): String = session ?: Browser.newPage(this).also { session = it }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        interfaces[name] = obj
        val methods = obj.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
        val functions = methods.joinToString(",") { method ->
            val binding = "__bridge_${name}_${method.name}"
            Browser.call("Runtime.addBinding", session(), "name" to binding)
            "${method.name}:function(){$binding(JSON.stringify(Array.prototype.map.call(arguments,String)));}"
        }
        Browser.call("Page.addScriptToEvaluateOnNewDocument", session(), "source" to "window.$name={$functions};")
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        // The camera is asked for as soon as an https page is loaded, before any of its script
        // runs, whereas a real WebView asks its WebChromeClient only when the page requests the
        // camera.
        if (url.startsWith("https://")) askCamera(Uri.parse(url))
        // onPageStarted comes only from loadUrl, on the caller's thread and before the navigation
        // is sent, not for navigations the page starts itself as in a real WebView.
        webViewClient?.onPageStarted(view, url, null)
        Browser.call("Page.navigate", session(), "url" to url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Browser.send("Runtime.evaluate", session(), "expression" to script, "returnByValue" to true).thenAccept { result ->
            val value = result.getAsJsonObject("result")?.getAsJsonObject("result")?.get("value")
            callback?.let { main.post { it.onReceiveValue(value?.toString() ?: "null") } }
        }
    }

    @Implementation
    override fun destroy() {
        super.destroy()
        session?.let(Browser::closePage)
        session = null
    }

    /** The app decides on the page origin's camera, as a WebView asks its WebChromeClient. */
    private fun askCamera(page: Uri) {
        val origin = Uri.parse("${page.scheme}://${page.host}/")
        val chrome = webChromeClient ?: return
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = origin
            override fun getResources(): Array<String> = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) {
                if (RESOURCE_VIDEO_CAPTURE in resources) {
                    Browser.call("Browser.grantPermissions", null, "origin" to origin.toString().trimEnd('/'), "permissions" to listOf("videoCapture"))
                }
            }
            override fun deny() = Unit
        })
    }

    /** A Fetch.requestPaused event of this page: the app's client answers it. */
    internal fun onRequest(params: JsonObject) {
        val request = params.getAsJsonObject("request")
        val url = Uri.parse(request["url"].asString)
        val webRequest = object : WebResourceRequest {
            override fun getUrl(): Uri = url
            override fun isForMainFrame(): Boolean = params["resourceType"]?.asString == "Document"
            override fun isRedirect(): Boolean = false
            override fun hasGesture(): Boolean = false
            override fun getMethod(): String = request["method"].asString
            // Requests reach the client with no headers and with no gesture or redirect flag set,
            // unlike a real WebView, which passes the page's request headers.
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        val requestId = params["requestId"].asString
        val response = webViewClient?.shouldInterceptRequest(view, webRequest)
        // A null from shouldInterceptRequest blocks the request here, whereas a real WebView then
        // loads it from the network itself.
        if (response == null) {
            Browser.send("Fetch.failRequest", session, "requestId" to requestId, "errorReason" to "BlockedByClient")
            return
        }
        val body = response.data?.use { it.readBytes() } ?: ByteArray(0)
        val headers = (response.responseHeaders.orEmpty() +
            ("Content-Type" to listOfNotNull(response.mimeType, response.encoding?.let { "charset=$it" }).joinToString("; ")))
            .map { (name, value) -> mapOf("name" to name, "value" to value) }
        Browser.send(
            "Fetch.fulfillRequest", session,
            // A response made without a status is a 200, as WebView takes it.
            "requestId" to requestId, "responseCode" to if (response.statusCode > 0) response.statusCode else 200, "responseHeaders" to headers,
            "body" to Base64.getEncoder().encodeToString(body),
        )
    }

    /** A Runtime.bindingCalled event: the page called a @JavascriptInterface method. */
    internal fun onBinding(name: String, payload: String) {
        val (bridge, method) = name.removePrefix("__bridge_").split('_', limit = 2)
        val target = interfaces[bridge] ?: return
        // Every argument arrives as a String, and the method is picked only by its name and
        // argument count. The page gets no return value, unlike a real WebView, whose bridge calls
        // are synchronous and convert arguments to the parameter types.
        val args = JsonParser.parseString(payload).asJsonArray.map { it.asString }
        target.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == args.size }
            ?.apply { isAccessible = true }?.invoke(target, *args.toTypedArray())
    }

    /**
     * onPageFinished is posted when the main frame commits its navigation (Page.frameNavigated),
     * before the page has finished loading, whereas a real WebView reports it when the load
     * completes.
     */
    internal fun onLoaded(url: String) = main.post { webViewClient?.onPageFinished(view, url) }

    /** The one Chromium of this process, its DevTools connection and the pages it holds. */
    private object Browser : WebSocketListener() {
        private val gson = Gson()
        private val ids = AtomicInteger()
        private val replies = ConcurrentHashMap<Int, CompletableFuture<JsonObject>>()
        private val pages = ConcurrentHashMap<String, ChromiumWebView>()
        private val work = Executors.newCachedThreadPool { Thread(it, "webview-bridge").apply { isDaemon = true } }
        private val socket: WebSocket by lazy { launch() }

        private fun launch(): WebSocket {
            val profile = Files.createTempDirectory("chromium").toFile()
            val command = mutableListOf(
                System.getProperty("webview.chromium", "/usr/bin/chromium"), "--headless=new", "--no-sandbox",
                "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--use-fake-device-for-media-stream",
                "--remote-debugging-port=0", "--user-data-dir=$profile", "about:blank",
            )
            System.getProperty("webview.camera")?.let { command += "--use-file-for-fake-video-capture=${video(File(it))}" }
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroyForcibly() })
            val output = process.inputStream.bufferedReader()
            var line: String?
            do {
                line = output.readLine() ?: error("chromium exited before it listened")
            } while (!line!!.contains("DevTools listening on "))
            work.execute { output.forEachLine { } }
            val url = line.substringAfter("DevTools listening on ").trim()
            return OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
                .newWebSocket(Request.Builder().url(url).build(), this)
        }

        fun newPage(view: ChromiumWebView): String {
            val target = call("Target.createTarget", null, "url" to "about:blank")["targetId"].asString
            val session = call("Target.attachToTarget", null, "targetId" to target, "flatten" to true)["sessionId"].asString
            pages[session] = view
            call("Page.enable", session)
            call("Runtime.enable", session)
            call("Fetch.enable", session, "patterns" to listOf(mapOf("urlPattern" to "*")))
            return session
        }

        fun closePage(session: String) {
            pages.remove(session)
            send("Page.close", session)
        }

        fun send(method: String, session: String?, vararg params: Pair<String, Any?>): CompletableFuture<JsonObject> {
            val id = ids.incrementAndGet()
            val future = CompletableFuture<JsonObject>()
            replies[id] = future
            val message = mutableMapOf<String, Any?>("id" to id, "method" to method, "params" to params.toMap())
            session?.let { message["sessionId"] = it }
            socket.send(gson.toJson(message))
            return future
        }

        fun call(method: String, session: String?, vararg params: Pair<String, Any?>): JsonObject {
            val reply = send(method, session, *params).get(30, TimeUnit.SECONDS)
            reply.getAsJsonObject("error")?.let { error("$method: $it") }
            return reply.getAsJsonObject("result")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            message["id"]?.let { id -> replies.remove(id.asInt)?.complete(message); return }
            val view = message["sessionId"]?.asString?.let(pages::get) ?: return
            val params = message.getAsJsonObject("params")
            when (message["method"].asString) {
                "Fetch.requestPaused" -> work.execute { view.onRequest(params) }
                "Runtime.bindingCalled" -> work.execute { view.onBinding(params["name"].asString, params["payload"].asString) }
                "Page.frameNavigated" -> params.getAsJsonObject("frame").takeIf { !it.has("parentId") }?.let { view.onLoaded(it["url"].asString) }
                "Runtime.exceptionThrown" -> println("[page] ${params.getAsJsonObject("exceptionDetails")}")
                "Runtime.consoleAPICalled" -> println("[page] " + (params["args"] as JsonArray).joinToString(" ") {
                    it.asJsonObject["value"]?.toString() ?: it.asJsonObject["description"]?.asString.orEmpty()
                })
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            replies.values.forEach { it.completeExceptionally(t) }
        }

        /** A short Y4M video of one picture, the form Chromium's fake camera plays. */
        private fun video(picture: File): File {
            val image = ImageIO.read(picture) ?: error("not a picture: $picture")
            val width = image.width / 2 * 2
            val height = image.height / 2 * 2
            val y = ByteArray(width * height)
            val u = ByteArray(width * height / 4)
            val v = ByteArray(width * height / 4)
            for (row in 0 until height) for (col in 0 until width) {
                val rgb = image.getRGB(col, row)
                val r = rgb shr 16 and 0xff
                val g = rgb shr 8 and 0xff
                val b = rgb and 0xff
                y[row * width + col] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = row / 2 * (width / 2) + col / 2
                    u[i] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                    v[i] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                }
            }
            val file = File.createTempFile("camera", ".y4m")
            file.outputStream().buffered().use { out ->
                out.write("YUV4MPEG2 W$width H$height F10:1 Ip A1:1 C420jpeg\n".toByteArray())
                repeat(10) {
                    out.write("FRAME\n".toByteArray())
                    out.write(y)
                    out.write(u)
                    out.write(v)
                }
            }
            return file
        }
    }
}
