/*
 * Resolves an embed page to one playable stream by loading it in an off-screen WebView and scoring
 * each sub-resource request the page makes. The harvest function suspends while all WebView work
 * runs on the main looper. The request hook runs off the main thread, keeps the highest-scoring
 * candidate under a lock, and re-arms a settle timer. The coroutine resumes with that candidate
 * once no new candidate has arrived for the settle window. At the hard timeout it resumes with
 * whatever is held, possibly null, and cancellation tears the WebView down without resuming.
 */
package com.dalmetix.mobile.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Loads a provider's EMBED page in a hidden desktop WebView and watches
 * every sub-resource request, reading the stream URL and its request headers
 * off the wire.
 *
 * Picks the best stream (highest [StreamProbe.score]) seen before a debounce
 * window, then tears the WebView down.
 */
class StreamHarvester(private val context: Context) {

    suspend fun harvest(embedUrl: String): ResolvedStream? = suspendCancellableCoroutine { cont ->
        val mainHandler = Handler(Looper.getMainLooper())
        // A WebView must be created and driven on the main thread, so all setup runs in a posted
        // block rather than on the caller's thread.
        mainHandler.post {
            val wv = createWebView()
            var best: ResolvedStream? = null
            // Guards best: the request hook runs on WebView threads, the settle and timeout on main.
            val lock = Any()
            // Set only by destroy, and read and written only in main-thread code, so it needs no
            // lock.
            var finished = false

            fun destroy() {
                // Makes teardown idempotent: the settle, timeout and cancellation paths can each
                // reach here, and only the first one stops and destroys the view.
                if (finished) return
                finished = true
                try {
                    wv.stopLoading()
                    wv.loadUrl("about:blank")
                    wv.destroy()
                } catch (_: Throwable) {
                }
            }

            fun complete() {
                destroy()
                // Skips resume if the coroutine was cancelled or already resumed by an earlier
                // settle or timeout run, so a late timer is harmless.
                if (cont.isActive) cont.resume(synchronized(lock) { best })
            }

            // Finishes early only when a candidate exists; otherwise the timeout decides.
            val settleRunnable = Runnable { if (synchronized(lock) { best } != null) complete() }
            val timeoutRunnable = Runnable { complete() }

            wv.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    val url = request.url.toString()
                    val cleaned = StreamProbe.harvestUrl(url)
                    val score = StreamProbe.score(cleaned, request.requestHeaders)
                    // Requests scoring below MIN_SCORE are ignored and do not re-arm the settle
                    // timer.
                    if (score >= MIN_SCORE) {
                        val candidate = ResolvedStream(
                            url = cleaned,
                            headers = LinkedHashMap(request.requestHeaders),
                            score = score,
                        )
                        synchronized(lock) {
                            // A higher score wins; on a tie, a URL containing "master" in any
                            // letter case replaces the held one, so a later equal-score master URL
                            // beats an earlier URL.
                            if (best == null || candidate.score > best!!.score ||
                                (candidate.score == best!!.score && candidate.url.contains("master", true))
                            ) {
                                best = candidate
                            }
                        }
                        // Re-arm the settle window on every new candidate.
                        mainHandler.removeCallbacks(settleRunnable)
                        // Example: candidates at 0 ms and 800 ms move completion to 2000 ms.
                        mainHandler.postDelayed(settleRunnable, SETTLE_MS)
                    }
                    // Ad/tracker blocking at the WebView network layer.
                    return AdBlock.response(request.url)
                }
            }

            // Cancellation may arrive on any thread, so teardown is posted back to main, and both
            // timers are cleared so neither runs afterwards.
            cont.invokeOnCancellation {
                mainHandler.post {
                    mainHandler.removeCallbacks(settleRunnable)
                    mainHandler.removeCallbacks(timeoutRunnable)
                    destroy()
                }
            }

            // Hard cap: after 22 s the coroutine resumes with the best candidate so far, or null
            // if nothing reached MIN_SCORE.
            mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)
            wv.loadUrl(embedUrl)
        }
    }

    @Suppress("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        val wv = WebView(context.applicationContext)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // Presents the page with the desktop user agent, with cookies and third-party cookies
            // accepted below.
            userAgentString = NativeStreamPlayer.DESKTOP_UA
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        wv.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        return wv
    }

    companion object {
        private const val MIN_SCORE = 12
        // Re-arm on each candidate; finish SETTLE_MS after the last one.
        private const val SETTLE_MS = 1200L
        private const val TIMEOUT_MS = 22000L
    }
}
