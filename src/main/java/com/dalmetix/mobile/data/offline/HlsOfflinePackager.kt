/*
 * Downloads a resolved stream into a local directory and returns a file a player can open offline.
 * `pack` clears the directory and chooses a path from substrings of the URL. A direct MP4 is
 * downloaded with byte-level progress. For HLS, a master playlist is first narrowed to one
 * variant. Then every segment, key and map URI is fetched in batches of three, and the playlist
 * lines are swapped for local filenames. Every request goes through one shared client and
 * `request()`, which applies the caller's headers plus a default User-Agent.
 */
package com.dalmetix.mobile.data.offline

import com.dalmetix.mobile.player.ResolvedStream
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Saves a stream for offline playback.
 *
 * For HLS it downloads the media playlist, fetches every segment (plus any key and init map),
 * and rewrites the playlist to point at the local files. AES-128 keys are saved next to the
 * segments; SAMPLE-AES and Widevine streams are refused.
 */
class HlsOfflinePackager {

    /**
     * One client is reused for every request, so connections can be pooled. Redirects are followed
     * on both plain and TLS hops.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(true).followSslRedirects(true)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Downloads the stream under [destDir] and returns the file to play: a direct MP4, or the
     * local index.m3u8. If the "MP4" turns out to be an HLS playlist, it is packaged as HLS instead.
     */
    suspend fun pack(
        stream: ResolvedStream,
        destDir: File,
        onProgress: (fraction: Float, bytesWritten: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        destDir.mkdirs()
        // Clears earlier contents so stale segments from a previous save don't sit beside the new
        // names. If `listFiles` returns null (for example, the directory is unreadable), nothing
        // is deleted.
        destDir.listFiles()?.forEach { it.deleteRecursively() }

        val url = stream.url
        val lower = url.lowercase()
        // These are substring checks on the lowercased URL, tried in order, and query strings
        // count too. A URL containing both ".mpd" and ".m3u8" is refused as DASH, and "...?f=.mp4"
        // takes the MP4 branch.
        when {
            // DASH isn't supported for offline saving.
            lower.contains(".mpd") -> error("This source uses DASH and can't be saved offline yet.")

            lower.contains(".m3u8") || lower.contains(".m3u") ->
                packHls(url, stream.headers, destDir, onProgress)

            lower.contains(".mp4") || lower.contains(".m4v") -> {
                val target = File(destDir, "video.mp4")
                val file = downloadFile(url, stream.headers, target, onProgress)
                // The HLS fallback fetches the URL again as text rather than reusing the
                // downloaded file.
                if (OfflinePlayable.looksLikePlaylist(file)) {
                    // Mislabelled MP4 that is really HLS — don't store a file nothing can play.
                    file.delete()
                    packHls(url, stream.headers, destDir, onProgress)
                } else {
                    file
                }
            }

            // Unknown container: treat it as HLS.
            else -> packHls(url, stream.headers, destDir, onProgress)
        }
    }

    /**
     * Downloads an HLS stream into [destDir] (flat: index.m3u8 + segments/keys) and returns
     * index.m3u8. `onProgress(fraction, bytesWritten)` drives the progress bar.
     */
    private suspend fun packHls(
        url: String,
        headers: Map<String, String>,
        destDir: File,
        onProgress: (fraction: Float, bytesWritten: Long) -> Unit,
    ): File {
        val first = fetchText(url, headers)
        // Master playlist? Resolve a variant and switch to its media playlist.
        val (mediaUrl, mediaText) = if (first.contains("#EXT-X-STREAM-INF", ignoreCase = true)) {
            val variant = pickVariant(first, url) ?: error("No playable quality in this stream.")
            variant to fetchText(variant, headers)
        } else {
            url to first
        }
        // The whole media playlist text is scanned, so these markers anywhere, even on a comment
        // line, refuse the save.
        if (mediaText.contains("SAMPLE-AES", ignoreCase = true) || mediaText.contains("com.widevine", ignoreCase = true)) {
            error("This stream is protected and can't be saved.")
        }

        // Relative URIs are resolved against `mediaUrl`, not the master URL, because segment paths
        // are relative to the playlist that lists them.
        val rewritten = rewritePlaylist(mediaText, mediaUrl, destDir, headers, onProgress)
        val index = File(destDir, "index.m3u8")
        index.writeText(rewritten)
        OfflinePlayable.repairPlaylist(index)

        // Record the encryption parameters next to the playlist.
        writeCryptoNote(destDir, mediaText)

        return index
    }

    /**
     * Pairs each STREAM-INF tag with the next non-comment line, taking the second RESOLUTION
     * number as the height. For example, 1280x720 scores 0, 854x480 scores 240 and 1920x1080
     * scores 360, so 480p wins over 1080p. On a tie, `minByOrNull` keeps the first variant listed.
     */
    private fun pickVariant(master: String, masterUrl: String): String? {
        data class Variant(val height: Int, val url: String)

        val variants = mutableListOf<Variant>()
        var height = 0
        for (line in master.lines()) {
            val trimmed = line.trim()
            when {
                trimmed.startsWith("#EXT-X-STREAM-INF", ignoreCase = true) ->
                    height = Regex("RESOLUTION=(\\d+)x(\\d+)", RegexOption.IGNORE_CASE)
                        .find(trimmed)?.groupValues?.getOrNull(2)?.toIntOrNull() ?: 0
                trimmed.isNotBlank() && !trimmed.startsWith("#") -> {
                    variants.add(Variant(height, resolve(masterUrl, trimmed)))
                    // Resetting the height means a URI line with no preceding tag gets height 0,
                    // which scores as unknown.
                    height = 0
                }
            }
        }
        // Closest to 720p; variants without a known height score 400.
        return variants.minByOrNull { if (it.height <= 0) 400 else kotlin.math.abs(it.height - 720) }?.url
    }

    private suspend fun rewritePlaylist(
        playlist: String,
        playlistUrl: String,
        destDir: File,
        headers: Map<String, String>,
        onProgress: (Float, Long) -> Unit,
    ): String {
        val lines = playlist.lines()
        val items = ArrayList<Triple<Int, String, String>>() // (line index, url, kind: seg | key | map)
        lines.forEachIndexed { i, raw ->
            val line = raw.trim()
            when {
                line.startsWith("#EXT-X-KEY", ignoreCase = true) ||
                    line.startsWith("#EXT-X-MAP", ignoreCase = true) -> {
                    val uri = Regex("URI=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                        .find(line)?.groupValues?.getOrNull(1)
                    // A KEY or MAP line without a quoted URI is not downloaded and is copied into
                    // the output unchanged.
                    if (uri != null) items.add(Triple(i, resolve(playlistUrl, uri), if (line.startsWith("#EXT-X-MAP", true)) "map" else "key"))
                }
                line.isNotBlank() && !line.startsWith("#") ->
                    items.add(Triple(i, resolve(playlistUrl, line), "seg"))
            }
        }
        if (items.isEmpty()) error("This playlist has no video segments.")
        // Cap on the number of files to fetch.
        if (items.size > 4000) error("This title is too long to save on the phone.")

        val total = items.size.toFloat()
        val bytes = AtomicLong(0)
        val done = AtomicInteger(0)
        // A null entry means that line is copied through as-is when the playlist is rebuilt.
        val nameFor = arrayOfNulls<String>(lines.size) // line index -> local filename

        coroutineScope {
            // Each chunk is awaited before the next one starts, so at most three downloads run at
            // once. An exception in any `async` cancels the scope and propagates out of `pack`.
            items.chunked(3).forEach { chunk ->
                chunk.map { (lineIndex, remote, kind) ->
                    async(Dispatchers.IO) {
                        val ext = if (kind == "key") "key" else extension(remote)
                        val localName = "%s_%04d.%s".format(kind, lineIndex, ext)
                        val dest = File(destDir, localName)
                        val written = saveUrl(remote, headers, dest)
                        bytes.addAndGet(written)
                        nameFor[lineIndex] = localName
                        val n = done.incrementAndGet()
                        // The fraction counts files, not bytes. With 50 items, the tenth finished
                        // file reports 0.2.
                        onProgress(n / total, bytes.get())
                    }
                }.awaitAll()
            }
        }
        // Tag lines keep their other attributes, with only the URI value replaced. Segment lines
        // become the bare local filename. Rewritten lines lose their surrounding whitespace.
        return lines.mapIndexed { i, raw ->
            val name = nameFor[i] ?: return@mapIndexed raw
            val line = raw.trim()
            when {
                line.startsWith("#EXT-X-KEY", ignoreCase = true) ||
                    line.startsWith("#EXT-X-MAP", ignoreCase = true) -> {
                    line.replace(Regex("URI=\"[^\"]+\"", RegexOption.IGNORE_CASE), "URI=\"$name\"")
                }
                else -> name
            }
        }.joinToString("\n")
    }

    /** Streams one plain file (a direct MP4) to disk with a real progress fraction. */
    private fun downloadFile(
        url: String,
        headers: Map<String, String>,
        dest: File,
        onProgress: (fraction: Float, bytesWritten: Long) -> Unit,
    ): File {
        client.newCall(request(url, headers)).execute().use { resp ->
            if (!resp.isSuccessful) error("Download failed (${resp.code}).")
            val body = resp.body ?: error("Empty download.")
            // `contentLength` is -1 when the server doesn't send a size. In that case each update
            // reports a fixed 0.5.
            val total = body.contentLength()
            var written = 0L
            dest.outputStream().use { out ->
                val buffer = ByteArray(16 * 1024)
                val input = body.byteStream()
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    out.write(buffer, 0, read)
                    written += read
                    onProgress(
                        if (total > 0) (written.toFloat() / total).coerceIn(0f, 1f) else 0.5f,
                        written,
                    )
                }
            }
        }
        // A final 1f is always reported after the stream is fully copied, even when the total was
        // unknown.
        onProgress(1f, dest.length())
        return dest
    }

    private fun saveUrl(url: String, headers: Map<String, String>, dest: File): Long {
        var last: Exception? = null
        // Up to three attempts are made. Each attempt reopens `dest`, which truncates any partial
        // write. The error from the last attempt is rethrown.
        repeat(3) {
            try {
                client.newCall(request(url, headers)).execute().use { resp ->
                    if (!resp.isSuccessful) error("Segment failed (${resp.code}).")
                    val body = resp.body ?: error("Empty segment.")
                    dest.outputStream().use { out -> body.byteStream().copyTo(out) }
                }
                return dest.length()
            } catch (e: Exception) {
                last = e
            }
        }
        throw last ?: IllegalStateException("Segment failed.")
    }

    private fun fetchText(url: String, headers: Map<String, String>): String =
        client.newCall(request(url, headers)).execute().use { resp ->
            if (!resp.isSuccessful) error("Couldn't read the stream playlist.")
            // A missing body becomes an empty string. That later fails the "no video segments"
            // check.
            resp.body?.string().orEmpty()
        }

    private fun request(url: String, headers: Map<String, String>): Request =
        Request.Builder().url(url).apply {
            // OkHttp only decompresses gzip transparently when it added Accept-Encoding itself, so
            // a caller-supplied value is dropped. Blank keys or values are skipped.
            headers.forEach { (k, v) -> if (k.isNotBlank() && v.isNotBlank() && !k.equals("Accept-Encoding", true)) header(k, v) }
            // The default User-Agent is added only when the caller supplied none, compared
            // case-insensitively.
            if (headers.keys.none { it.equals("User-Agent", true) }) {
                header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")
            }
        }.build()

    /**
     * Absolute http(s) URIs are kept verbatim; others follow `URI` resolution rules. For example,
     * base ".../hls/index.m3u8" with "seg1.ts" gives ".../hls/seg1.ts", while "/x.ts" replaces the
     * whole path. `URI()` throws on illegal characters such as spaces.
     */
    private fun resolve(base: String, child: String): String =
        if (child.startsWith("http://") || child.startsWith("https://")) child
        else URI(base).resolve(child).toString()

    private fun writeCryptoNote(destDir: File, playlist: String) {
        // Each regex takes its first match in the whole playlist, so with several keys only the
        // first IV and METHOD are recorded. A missing media sequence becomes 0, and a missing
        // METHOD becomes "AES-128".
        val iv = Regex("IV=([0-9A-Fa-fx]+)", RegexOption.IGNORE_CASE).find(playlist)?.groupValues?.getOrNull(1)
        val mediaSeq = Regex("#EXT-X-MEDIA-SEQUENCE:(\\d+)", RegexOption.IGNORE_CASE).find(playlist)?.groupValues?.getOrNull(1) ?: "0"
        val method = Regex("METHOD=([^,\\s]+)", RegexOption.IGNORE_CASE).find(playlist)?.groupValues?.getOrNull(1) ?: "AES-128"
        File(destDir, "crypto.json").writeText(
            "{\"method\":\"$method\",\"iv\":${if (iv.isNullOrBlank()) "null" else "\"$iv\""},\"mediaSequence\":$mediaSeq}",
        )
    }

    /**
     * Query strings are dropped before taking the extension. ".../seg-1.ts?t=9" gives "ts", while
     * a name with no dot, or an extension outside 2–5 characters such as "a.c", gives "bin".
     */
    private fun extension(url: String): String {
        val name = url.substringBefore('?').substringAfterLast('/')
        val ext = name.substringAfterLast('.', "")
        return if (ext.length in 2..5) ext else "bin"
    }
}
