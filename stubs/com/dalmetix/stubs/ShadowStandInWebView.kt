// Stands in for the WebView's browser engine under Robolectric, whose WebView loads nothing: a
// Robolectric shadow of android.webkit.WebView. loadUrl fetches the page from the local stand-in
// whatever host the URL names (as /embed/<host>/<path>), hands each resource the page names to
// the WebViewClient's shouldInterceptRequest as a browser would, fetches from the stand-in those
// the client lets through, then calls onPageFinished. It runs no script: evaluateJavascript
// answers "null". A test class enables it with @Config(shadows = [ShadowStandInWebView::class]);
// StandIn.start() sets serverBase.
package com.dalmetix.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowStandInWebView : ShadowWebView() {
    private val main = Handler(Looper.getMainLooper())

    /** Counts loads, so a page still pending when another load, stopLoading or destroy comes is dropped. */
    private var loads = 0

    private val view get() = realView as WebView

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        val load = ++loads
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        fun current() = load == loads && !wasDestroyCalled()
        main.post {
            if (!current()) return@post
            val page = fetch(url, additionalHttpHeaders.orEmpty() + ("User-Agent" to userAgent()))?.decodeToString().orEmpty()
            val client = webViewClient
            client?.onPageStarted(view, url, null)
            for (resource in resources(url, page)) {
                if (!current()) return@post
                val request = Request(Uri.parse(resource), headers(url, resource))
                if (client?.shouldInterceptRequest(view, request) == null) fetch(resource, request.requestHeaders)
            }
            client?.onPageFinished(view, url)
        }
    }

    @Implementation
    protected fun stopLoading() {
        loads++
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (callback != null) main.post { callback.onReceiveValue("null") }
    }

    private fun userAgent(): String = settings.userAgentString.orEmpty()

    /** A browser's request headers; the Referer follows strict-origin-when-cross-origin. */
    private fun headers(pageUrl: String, resource: String): Map<String, String> {
        val page = Uri.parse(pageUrl)
        val target = Uri.parse(resource)
        val sameOrigin = page.scheme == target.scheme && page.encodedAuthority == target.encodedAuthority
        val referer = if (sameOrigin) pageUrl.substringBefore('#') else "${page.scheme}://${page.encodedAuthority}/"
        return mapOf("Referer" to referer, "User-Agent" to userAgent(), "Accept" to "*/*")
    }

    private class Request(private val url: Uri, private val headers: Map<String, String>) : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    companion object {
        /** The stand-in's base URL (StubServer.baseUrl), set by StandIn.start(). */
        @JvmStatic lateinit var serverBase: String

        /** src= and href= attribute values, and absolute http(s) URLs anywhere in the page. */
        private val named = Regex("""\b(?:src|href)\s*=\s*["']([^"']*)["']|https?://[^\s"'<>\\)]+""", RegexOption.IGNORE_CASE)

        /** The http(s) URLs [html] names, in document order, relative ones resolved against [pageUrl]. */
        private fun resources(pageUrl: String, html: String): List<String> {
            val base = runCatching { URI(pageUrl) }.getOrNull() ?: return emptyList()
            return named.findAll(html)
                .map { (it.groups[1]?.value ?: it.value).replace("&amp;", "&") }
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { runCatching { base.resolve(it).toString() }.getOrNull() }
                .filter { it.startsWith("http://") || it.startsWith("https://") }
                .distinct()
                .toList()
        }

        /** GETs [url] from the stand-in; the body on a 2xx answer, else null. */
        private fun fetch(url: String, headers: Map<String, String>): ByteArray? = runCatching {
            val connection = URL(standInUrl(serverBase, url)).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                headers.forEach(connection::setRequestProperty)
                if (connection.responseCode in 200..299) connection.inputStream.use { it.readBytes() } else null
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }
}
