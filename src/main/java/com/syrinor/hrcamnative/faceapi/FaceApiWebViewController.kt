/*
 * Hosts a locked-down WebView that shows a scanner page served from the app's "faceapi" assets,
 * and passes commands into that page and events out of it. Commands given to send are recorded
 * (the active Start, the last ReplaceEnrollment, queued EnrollPhoto entries) and are sent only
 * once the page reports ModelsReady. At that point onModelsReady replays them. Page script posts
 * strings through the JavaScript bridge; they are decoded, moved to the main thread and emitted on
 * events. If the renderer process dies, the view is rebuilt and reloaded, and viewGeneration is
 * incremented so hosts can attach the new currentView.
 */
package com.syrinor.hrcamnative.faceapi

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class FaceApiWebViewController(context: Context) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once by destroy; compareAndSet turns repeated destroy calls into no-ops, and every
     * queued main-thread block checks it before touching the view.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Serves only paths under /faceapi/ on the trusted host; a null result from this loader
     * becomes a 403 in shouldInterceptRequest.
     */
    private val assetLoader = WebViewAssetLoader.Builder()
        .setDomain(FaceApiWebSecurityPolicy.TRUSTED_HOST)
        .addPathHandler(
            "/faceapi/",
            FaceApiAssetPathHandler(appContext),
        )
        .build()

    /**
     * tryEmit never suspends: once 64 events are waiting, the oldest are dropped, and with no
     * replay an event emitted while nobody collects is lost.
     */
    private val mutableEvents = MutableSharedFlow<FaceApiEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<FaceApiEvent> = mutableEvents.asSharedFlow()

    /**
     * Bumped each time a crashed WebView is replaced; collectors should re-read currentView and
     * attach the new instance.
     */
    private val mutableViewGeneration = MutableStateFlow(0L)
    val viewGeneration: StateFlow<Long> = mutableViewGeneration.asStateFlow()

    private val mutableModelsReady = MutableStateFlow(false)
    val modelsReadyState: StateFlow<Boolean> = mutableModelsReady.asStateFlow()

    /**
     * Returns whatever instance is current, which changes after a renderer crash, so callers
     * should not keep it.
     */
    val currentView: WebView
        get() = webView

    private var webView = buildWebView()
    private var modelsReady = false
    private var trustedPageLoaded = false
    private var pageLoadRequested = false
    private var activeStart: FaceApiCommand.Start? = null
    private var lastEnrollment: FaceApiCommand.ReplaceEnrollment? = null
    /**
     * Holds at most one photo per employeeId, oldest first, until models are ready.
     */
    private val pendingEnrollments = ArrayDeque<FaceApiCommand.EnrollPhoto>()

    fun load() = onMain {
        // pageLoadRequested makes load idempotent; onPageStarted also sets it, so a load started
        // another way is not repeated.
        if (destroyed.get() || pageLoadRequested) return@onMain
        pageLoadRequested = true
        webView.loadUrl(FaceApiWebSecurityPolicy.SCANNER_URL)
    }

    fun start(generation: Long) = send(FaceApiCommand.Start(generation))

    fun stop() = send(FaceApiCommand.Stop)

    fun send(command: FaceApiCommand) = onMain {
        if (destroyed.get()) return@onMain
        // Remember state so it can be replayed once the models are ready.
        when (command) {
            is FaceApiCommand.Start -> activeStart = command
            FaceApiCommand.Stop -> activeStart = null
            is FaceApiCommand.ReplaceEnrollment -> lastEnrollment = command
            is FaceApiCommand.EnrollPhoto -> {
                // Replacing by employee means two photos queued for the same employee before
                // readiness leave only the later one.
                pendingEnrollments.removeAll { it.employeeId == command.employeeId }
                pendingEnrollments.addLast(command)
            }
        }
        // Before readiness the command stays recorded only. A Stop simply clears activeStart and
        // is never sent.
        if (!modelsReady) return@onMain
        transmit(command)
        // A transmitted photo is dropped from the queue so a later ModelsReady does not send it
        // again; Start and ReplaceEnrollment stay recorded for replay after a reload.
        if (command is FaceApiCommand.EnrollPhoto) pendingEnrollments.remove(command)
    }

    fun destroy() = onMain {
        if (!destroyed.compareAndSet(false, true)) return@onMain
        activeStart = null
        pendingEnrollments.clear()
        destroyView(webView)
    }

    private fun buildWebView(): WebView =
        WebView(appContext).apply {
            settings.javaScriptEnabled = true
            // Lets the page start camera video playback without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.domStorageEnabled = false
            settings.databaseEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.blockNetworkLoads = true
            settings.setGeolocationEnabled(false)
            settings.setSavePassword(false)
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
                WebSettingsCompat.setSafeBrowsingEnabled(settings, true)
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            // Exposes LocalBridge to page script under the name HrCamNative.
            addJavascriptInterface(LocalBridge(), BRIDGE_NAME)
            webViewClient = LocalWebViewClient()
            webChromeClient = LocalWebChromeClient()
        }

    private fun transmit(command: FaceApiCommand) {
        if (!trustedPageLoaded || destroyed.get()) return
        // quote turns the encoded text into a JavaScript string literal with quotes and escapes,
        // so the page receives one string argument.
        val json = JSONObject.quote(FaceApiProtocol.encode(command))
        // The guard skips the call without a script error if the page has not defined HrCamScanner
        // yet.
        val script = "window.HrCamScanner" +
            "&&window.HrCamScanner.receive($json);"
        webView.evaluateJavascript(script, null)
    }

    /**
     * Replay order is the enrollment replacement, then queued photos oldest first, then Start, so
     * scanning begins after the enrollment data has been sent.
     */
    private fun onModelsReady() {
        modelsReady = true
        mutableModelsReady.value = true
        lastEnrollment?.let(::transmit)
        while (pendingEnrollments.isNotEmpty()) transmit(pendingEnrollments.removeFirst())
        activeStart?.let(::transmit)
    }

    private fun recreateAfterRendererGone(deadView: WebView) {
        // The identity check ignores crash callbacks from a view that was already replaced.
        if (destroyed.get() || deadView !== webView) return
        modelsReady = false
        mutableModelsReady.value = false
        trustedPageLoaded = false
        pageLoadRequested = false
        destroyView(deadView)
        webView = buildWebView()
        // Incremented only after webView points at the new view, so collectors reading currentView
        // get the replacement.
        mutableViewGeneration.value += 1
        pageLoadRequested = true
        webView.loadUrl(FaceApiWebSecurityPolicy.SCANNER_URL)
    }

    private fun destroyView(view: WebView) {
        (view.parent as? ViewGroup)?.removeView(view)
        view.stopLoading()
        view.loadUrl("about:blank")
        view.removeJavascriptInterface(BRIDGE_NAME)
        view.webChromeClient = null
        // A plain client replaces LocalWebViewClient so late callbacks from the dead view no
        // longer change controller state.
        view.webViewClient = WebViewClient()
        view.destroy()
    }

    private fun onMain(block: () -> Unit) {
        // Off the main thread the block is posted, so it runs after the caller returns.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private inner class LocalWebViewClient : WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? =
            if (FaceApiWebSecurityPolicy.isTrustedAsset(request.url)) {
                // A trusted URL the asset loader cannot serve still gets a 403 instead of reaching
                // the network.
                assetLoader.shouldInterceptRequest(request.url) ?: blockedResponse()
            } else {
                blockedResponse()
            }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean = !request.isForMainFrame || !FaceApiWebSecurityPolicy.isTrustedPage(request.url)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Each page start clears readiness, so the new page must report ModelsReady again;
            // trustedPageLoaded gates both transmit and incoming bridge events.
            modelsReady = false
            mutableModelsReady.value = false
            pageLoadRequested = true
            trustedPageLoaded =
                url?.let(Uri::parse)?.let(FaceApiWebSecurityPolicy::isTrustedPage) == true
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail,
        ): Boolean {
            // Returning true reports the crash as handled, so the app process is not killed with
            // the renderer.
            recreateAfterRendererGone(view)
            return true
        }
    }

    private class LocalWebChromeClient : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            // Grants only the subset the policy allows for this origin, and denies the request
            // when that subset is empty.
            val grantable = FaceApiWebSecurityPolicy.grantableResources(request.origin, request.resources)
            if (grantable.isEmpty()) request.deny() else request.grant(grantable.toTypedArray())
        }
    }

    private inner class LocalBridge {
        @JavascriptInterface
        fun postMessage(raw: String) {
            // Messages that fail to decode are dropped on the calling thread.
            val event = FaceApiProtocol.decodeEvent(raw) ?: return
            // Called on a binder thread; handle events on the main thread only.
            mainHandler.post {
                if (destroyed.get() || !trustedPageLoaded) return@post
                // Readiness is applied and the replay sent before collectors see the ModelsReady
                // event.
                if (event is FaceApiEvent.ModelsReady) onModelsReady()
                mutableEvents.tryEmit(event)
            }
        }
    }

    private class FaceApiAssetPathHandler(context: Context) : WebViewAssetLoader.PathHandler {
        private val assets = context.assets

        override fun handle(path: String): WebResourceResponse? {
            // Example: a request for /faceapi/models/a.json reaches here with the handler prefix
            // stripped, and the code opens the asset "faceapi/models/a.json".
            val relativePath = path.removePrefix("/")
            // Reject empty paths and anything that could escape the faceapi asset folder.
            if (relativePath.isBlank() || relativePath.contains("..") || relativePath.contains('\\')) return null
            return try {
                responseFor(relativePath, assets.open("faceapi/$relativePath"))
            } catch (e: FileNotFoundException) {
                null
            }
        }

        private fun responseFor(path: String, input: InputStream): WebResourceResponse {
            // The MIME type is chosen only by file extension, so an unknown extension such as
            // ".bin" falls back to octet-stream.
            val mimeType = when {
                path.endsWith(".html") -> "text/html"
                path.endsWith(".js") -> "application/javascript"
                path.endsWith(".json") -> "application/json"
                path.endsWith(".md") -> "text/markdown"
                else -> "application/octet-stream"
            }
            // A charset is set for text, JavaScript and JSON only. For example, ".js" gives UTF-8
            // and octet-stream gives null.
            val responseEncoding = if (
                mimeType.startsWith("text/") ||
                mimeType.contains("javascript") ||
                mimeType.contains("json")
            ) "UTF-8" else null

            return WebResourceResponse(mimeType, responseEncoding, input).apply {
                // no-store keeps asset responses out of caches, and nosniff stops the browser from
                // guessing a different content type.
                responseHeaders = mapOf(
                    "Cache-Control" to "no-store",
                    "X-Content-Type-Options" to "nosniff",
                )
            }
        }
    }

    companion object {
        private const val BRIDGE_NAME = "HrCamNative"

        /**
         * A new response is built on each call because its body stream can be read only once.
         */
        private fun blockedResponse() = WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream("Blocked".toByteArray()),
        )
    }
}
