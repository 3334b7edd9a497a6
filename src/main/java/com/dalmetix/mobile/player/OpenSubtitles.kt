package com.dalmetix.mobile.player

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Small OpenSubtitles v1 REST client.
 *
 * Flow: [search] by IMDb/TMDB id, title and episode → [download] a chosen result as
 * subtitle text; [decodeSubtitle] unwraps gzip/zip containers. [followupHit] picks a hit
 * from a fresh result list using a text hint.
 */
object OpenSubtitles {
    // The dalmetix.opensubtitles.key and dalmetix.opensubtitles.url system properties, read on
    // every use, override the placeholder key and the real service's address.
    private val API_KEY get() = System.getProperty("dalmetix.opensubtitles.key", "YOUR_OPENSUBTITLES_API_KEY")
    private val BASE get() = System.getProperty("dalmetix.opensubtitles.url", "https://api.opensubtitles.com/api/v1")
    private const val USER_AGENT = "DalmeTix v1.0.2"
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * OkHttp execute() blocks, so the whole search runs on the IO dispatcher.
     */
    suspend fun search(query: CaptionQuery): List<SubtitleHit> = withContext(Dispatchers.IO) {
        // English subtitles, most downloaded first; imdb_id is sent without its "tt" prefix.
        val params = linkedMapOf(
            "languages" to "en",
            "order_by" to "download_count",
            "order_direction" to "desc",
        )
        // For example, "tt0111161" is sent as "0111161".
        val imdb = query.imdbId.trim().removePrefix("tt").removePrefix("TT")
        if (imdb.isNotBlank()) params["imdb_id"] = imdb
        if (query.tmdbId > 0) params["tmdb_id"] = query.tmdbId.toString()
        if (query.title.isNotBlank()) params["query"] = query.title
        if (query.media == "tv") {
            params["type"] = "episode"
            // A season or episode of 0 or less is sent as 1.
            params["season_number"] = query.season.coerceAtLeast(1).toString()
            params["episode_number"] = query.episode.coerceAtLeast(1).toString()
        } else {
            params["type"] = "movie"
        }
        val url = "$BASE/subtitles?" + params.entries
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8.name())}" }
        val body = request(Request.Builder().url(url).get())
        val root = json.parseToJsonElement(body).jsonObject
        // Results missing attributes, a first file or a numeric file_id are dropped. Only the
        // first file of each result is used, and the list is then deduplicated by fileId and
        // capped at 12.
        root["data"]?.jsonArray.orEmpty().mapNotNull { item ->
            val attr = item.jsonObject["attributes"]?.jsonObject ?: return@mapNotNull null
            val file = attr["files"]?.jsonArray?.firstOrNull()?.jsonObject
                ?: return@mapNotNull null
            val fileId = file["file_id"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            SubtitleHit(
                fileId = fileId,
                name = file["file_name"]?.jsonPrimitive?.contentOrNull
                    ?: attr["release"]?.jsonPrimitive?.contentOrNull
                    ?: query.title,
                language = attr["language"]?.jsonPrimitive?.contentOrNull ?: "en",
                downloads = attr["download_count"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }.distinctBy { it.fileId }.take(12)
    }

    suspend fun download(fileId: Long): String = withContext(Dispatchers.IO) {
        val body = request(
            Request.Builder()
                .url("$BASE/download")
                .header("Content-Type", "application/json")
                .post("""{"file_id":$fileId}""".toRequestBody("application/json".toMediaType())),
        )
        val link = json.parseToJsonElement(body).jsonObject["link"]
            ?.jsonPrimitive?.contentOrNull.orEmpty()
        check(link.isNotBlank()) { "OpenSubtitles did not return a download link" }
        val bytes = client.newCall(Request.Builder().url(link).get().build())
            .execute()
            .use { res ->
                check(res.isSuccessful) { "OpenSubtitles file HTTP ${res.code}" }
                // A missing body becomes empty bytes, which decode to "" and fail the blank check
                // below.
                res.body?.bytes() ?: ByteArray(0)
            }
        decodeSubtitle(bytes).also {
            check(it.isNotBlank()) { "Downloaded subtitle was empty" }
        }
    }

    /**
     * Download links may serve gzip (1f 8b magic) or zip (PK magic) containers.
     * Gzip/zip get unwrapped; anything else passes through as UTF-8 text.
     */
    private fun decodeSubtitle(bytes: ByteArray): String {
        // The size check keeps 0- or 1-byte bodies from indexing past the end; those fall through
        // to UTF-8 text.
        if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
            return GZIPInputStream(bytes.inputStream())
                .bufferedReader().readText()
        }
        if (bytes.size >= 2 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4b.toByte()) {
            ZipInputStream(bytes.inputStream()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val name = entry.name.lowercase()
                    if (!entry.isDirectory &&
                        (name.endsWith(".srt") || name.endsWith(".vtt") || name.endsWith(".ass"))
                    ) {
                        // Only the first .srt, .vtt or .ass entry in archive order is returned.
                        // Reading the zip stream yields just the current entry's bytes.
                        return zip.bufferedReader().readText()
                    }
                    entry = zip.nextEntry
                }
            }
            // Reached when no entry had a subtitle extension, including an empty archive. This
            // throws IllegalStateException.
            error("Zip had no subtitle file")
        }
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * Follow-up auto-pick: given a fresh hit list and a hint, prefer files whose name
     * carries the most hint words, then the most downloads. Null when there are no hits.
     *
     * Season/episode tokens (SxxEyy, NxM) are stripped from the hint first, so a file
     * that merely shares those numbers does not count as a title match. With no usable
     * hint words left, the most downloaded hit wins.
     */
    fun followupHit(hits: List<SubtitleHit>, hint: String): SubtitleHit? {
        if (hits.isEmpty()) return null
        val h = hint.lowercase()
        // Season/episode tokens are removed before punctuation is collapsed, while "s01e02" and
        // "1x02" are still whole tokens.
        val noSxe = h.replace(Regex("s\\d{1,2}e\\d{1,2}"), " ")
            .replace(Regex("\\d{1,2}x\\d{1,2}"), " ")
        val words = noSxe
            .replace(Regex("[^a-z0-9]+"), " ")
            .split(' ')
            .filter { it.length >= 3 && it !in HINT_NOISE }
        // Also reached when every hint word is shorter than 3 letters or is listed in HINT_NOISE.
        if (words.isEmpty()) return hits.maxByOrNull { it.downloads }
        return hits.maxByOrNull { hit ->
            val n = hit.name.lowercase()
            // Each matched hint word adds 100,000, so word matches outrank downloads unless the
            // download gap exceeds that. For example, 2 words and 500 downloads scores 200,500,
            // beating 1 word and 90,000 downloads at 190,000.
            words.count { n.contains(it) } * 100_000 + hit.downloads
        }
    }

    private val HINT_NOISE = setOf(
        "english", "eng", "srt", "sub", "subs", "subtitle", "subtitles", "web", "webrip",
        "bluray", "hdtv", "proper", "repack", "internal",
    )

    private fun request(builder: Request.Builder): String {
        val req = builder
            .header("Api-Key", API_KEY)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json")
            .build()
        // use closes the response on every path. A non-2xx status throws IllegalStateException
        // carrying the code.
        client.newCall(req).execute().use { res ->
            check(res.isSuccessful) { "OpenSubtitles HTTP ${res.code}" }
            return res.body?.string().orEmpty()
        }
    }

}
