// Stands in for the app's remote servers (TMDB's v3 API and image CDN, AniList's GraphQL
// endpoint, the update feed, the stream servers' embed pages and HLS streams, OpenSubtitles'
// REST API) in tests and in the start command: one local HTTP server with a context per service.
package com.dalmetix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement

/** headers: request headers by lower-case name. */
class StubRequest(val method: String, val path: String, val query: Map<String, String>, val body: String, val headers: Map<String, String> = emptyMap())

class StubResponse(val status: Int, val type: String, val body: ByteArray) {
    constructor(status: Int, json: JsonElement) : this(status, "application/json;charset=utf-8", json.toString().encodeToByteArray())
}

/** One stand-in service, mounted under its own context path. */
fun interface StubService {
    fun handle(req: StubRequest): StubResponse
}

class StubServer(dataFile: File = File("stubs/stub-data.json")) : AutoCloseable {
    private val data = StubData(dataFile)
    private val seen = CopyOnWriteArrayList<String>()
    private val failing = CopyOnWriteArrayList<Pair<String, String>>()
    private val holding = CopyOnWriteArrayList<Pair<String, CountDownLatch>>()
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val tmdbUrl: String get() = "$baseUrl/tmdb/3/"
    val imagesUrl: String get() = "$baseUrl/tmdb-images/"
    val aniListUrl: String get() = "$baseUrl/anilist"
    val updateUrl: String get() = "$baseUrl/update/feed.json"
    val apiKey: String get() = data.apiKey
    val openSubtitlesUrl: String get() = "$baseUrl/opensubtitles/api/v1"
    val openSubtitlesKey: String get() = data.openSubtitles.str("api_key")!!
    val requests: List<String> get() = seen.toList()

    private val update = UpdateStub(data) { "$baseUrl/update/" }

    /** The version the update feed offers: stub-data.json's unless a test sets another. */
    var updateVersion: String by update::version

    /** The bytes served as the offered build's APK. */
    val updateApk: ByteArray get() = update.apkBytes()

    /** Context path -> service; each further stand-in adds its line. */
    private val services = mapOf(
        "/tmdb/3/" to TmdbStub(data) { imagesUrl },
        "/tmdb-images/" to StubService { StubResponse(200, "image/png", PNG) },
        "/anilist" to AniListStub(data),
        "/update/" to update,
        "/embed/" to EmbedStub(data) { baseUrl },
        "/opensubtitles/" to OpenSubtitlesStub(data) { "$baseUrl/opensubtitles/" },
    )

    /** The next request whose path ends with [pathSuffix], and whose query holds [queryPart], fails with 503, once. */
    fun failOnce(pathSuffix: String, queryPart: String = "") {
        failing += pathSuffix to queryPart
    }

    /** The next request whose path ends with [pathSuffix] is answered only once the latch is counted down. */
    fun holdOnce(pathSuffix: String): CountDownLatch = CountDownLatch(1).also { holding += pathSuffix to it }

    /** [url] as the stand-in answers it: any host's scheme://host/path?query becomes /embed/<host>/path?query here. */
    fun local(url: String): String = standInUrl(baseUrl, url)

    fun start(): StubServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        pool = Executors.newFixedThreadPool(4)
        server.executor = pool
        services.forEach { (path, service) -> server.createContext(path) { serve(it, path, service) } }
        server.start()
        return this
    }

    private fun serve(ex: HttpExchange, context: String, service: StubService) {
        try {
            seen += ex.requestURI.toString()
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").map { part -> URLDecoder.decode(part, Charsets.UTF_8) }
                k to v
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val req = StubRequest(ex.requestMethod, ex.requestURI.path.removePrefix(context), query, ex.requestBody.readBytes().decodeToString(), headers)
            holding.firstOrNull { ex.requestURI.path.endsWith(it.first) }?.takeIf { holding.remove(it) }?.second?.await(30, TimeUnit.SECONDS)
            val failed = failing.firstOrNull { (suffix, part) -> ex.requestURI.path.endsWith(suffix) && part in ex.requestURI.rawQuery.orEmpty() }
                ?.takeIf { failing.remove(it) }
            val res = if (failed != null) StubResponse(503, "text/plain", "Failing once: ${failed.first}".encodeToByteArray())
            else runCatching { service.handle(req) }
                .getOrElse { StubResponse(500, "text/plain", it.stackTraceToString().encodeToByteArray()) }
            ex.responseHeaders.add("Content-Type", res.type)
            ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
            ex.responseBody.write(res.body)
        } finally {
            ex.close()
        }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private companion object {
        /** A 1x1 PNG, served for every image path. */
        val PNG: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
    }
}

private val urlParts = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://([^/?#:]+)(?::\\d+)?([^?#]*)(\\?[^#]*)?")

/** [url] on the stand-in at [base]: scheme://host/path?query becomes base/embed/host/path?query; the stand-in's own URLs stay. */
fun standInUrl(base: String, url: String): String {
    if (url.startsWith(base)) return url
    val (host, path, query) = urlParts.find(url)?.destructured ?: return url
    return "$base/embed/${host.lowercase()}${path.ifEmpty { "/" }}$query"
}
