package com.dalmetix.mobile.data.offline

import java.io.File
import kotlinx.serialization.json.Json

/**
 * How a stored download plays. A download folder holds either a local HLS copy (index.m3u8 beside
 * its seg_/key_/map_ files and crypto.json, written by [HlsOfflinePackager]) or a single video
 * file. [source] picks the file to play from a raw stored file, and [repairPlaylist] makes a
 * stored playlist name only files of its own folder.
 */
object OfflinePlayable {

    /**
     * A playable offline file: [url] is its path and [folder] the download folder it plays from,
     * as ResolvedStream(url, localDir = folder) takes them.
     */
    data class Source(val url: String, val folder: String)

    private val json = Json { ignoreUnknownKeys = true }
    private val uriAttr = Regex("URI=\"([^\"]+)\"", RegexOption.IGNORE_CASE)

    /** True for a file whose text starts with #EXTM3U (after a byte-order mark or blanks). */
    fun looksLikePlaylist(file: File): Boolean =
        file.isFile && String(head(file, 64), Charsets.UTF_8).trimStart('\uFEFF', ' ', '\t', '\r', '\n')
            .startsWith("#EXTM3U")

    /**
     * The file [raw] plays through: [raw] itself when it is media on its own (MPEG-TS or MP4 bytes,
     * not a playlist), else the folder's index.m3u8 when there is one, repaired first.
     */
    fun source(raw: File): Source {
        val file = raw.absoluteFile
        val folder = file.parentFile ?: file
        val index = File(folder, "index.m3u8")
        val media = file.isFile && !looksLikePlaylist(file) && OfflineMediaSniffer.canPlay(head(file, SNIFF_BYTES))
        val playable = if (index.isFile && !media) index else file
        repairPlaylist(playable)
        return Source(playable.path, folder.path)
    }

    /**
     * Points every segment, key and init map of a stored media playlist at a file of its folder:
     * a URI whose last segment is a file there becomes that name, else the packager's name for its
     * line (seg_/key_/map_ and the line number). An AES-128 key whose file is gone is dropped when
     * the segments are stored in the clear, and a missing #EXT-X-ENDLIST is added, since a stored
     * copy is complete. Writes only when something changed, so a second run does nothing; files
     * that are not playlists, and master playlists, are left alone.
     */
    fun repairPlaylist(file: File) {
        if (!looksLikePlaylist(file)) return
        val folder = file.absoluteFile.parentFile ?: return
        val text = file.readText()
        if (text.contains("#EXT-X-STREAM-INF", ignoreCase = true)) return
        val lines = text.lines()
        val repaired = lines.mapIndexed { i, raw ->
            val line = raw.trim()
            val map = line.startsWith("#EXT-X-MAP", ignoreCase = true)
            when {
                map || line.startsWith("#EXT-X-KEY", ignoreCase = true) -> {
                    val uri = uriAttr.find(line)?.groupValues?.get(1) ?: return@mapIndexed raw
                    val local = localName(folder, uri, if (map) "map" else "key", i)
                    when {
                        local == uri -> raw
                        local != null -> line.replace(uriAttr, "URI=\"$local\"")
                        !map && line.contains("METHOD=AES-128", ignoreCase = true) &&
                            segmentsInClear(folder, lines) -> "#EXT-X-KEY:METHOD=NONE"
                        else -> raw
                    }
                }
                line.isNotBlank() && !line.startsWith("#") -> localName(folder, line, "seg", i) ?: raw
                else -> raw
            }
        }
        val ended = if (repaired.any { it.trim().startsWith("#EXT-X-ENDLIST", ignoreCase = true) }) repaired
        else repaired.dropLastWhile { it.isBlank() } + "#EXT-X-ENDLIST" + ""
        val next = ended.joinToString("\n")
        if (next != text) file.writeText(next)
    }

    // The name in [folder] a playlist URI stands for, or null when no file there matches.
    private fun localName(folder: File, uri: String, kind: String, line: Int): String? {
        val name = uri.substringBefore('?').substringAfterLast('/')
        if (name.isNotBlank() && File(folder, name).isFile) return name
        val packaged = "%s_%04d.".format(kind, line)
        return folder.list()?.firstOrNull { it.startsWith(packaged) }
    }

    // True when the first segment is plain media, or crypto.json records the copy as unencrypted.
    private fun segmentsInClear(folder: File, lines: List<String>): Boolean {
        val crypto = File(folder, "crypto.json").takeIf(File::isFile)?.let {
            runCatching { json.decodeFromString(OfflineCrypto.serializer(), it.readText()) }.getOrNull()
        }
        if (crypto?.method.equals("NONE", ignoreCase = true)) return true
        val first = lines.indexOfFirst { it.isNotBlank() && !it.trim().startsWith("#") }
        if (first < 0) return false
        val segment = localName(folder, lines[first].trim(), "seg", first) ?: return false
        return OfflineMediaSniffer.looksDecrypted(head(File(folder, segment), SNIFF_BYTES))
    }

    private fun head(file: File, max: Int): ByteArray = file.inputStream().use { input ->
        val buffer = ByteArray(minOf(max.toLong(), file.length()).toInt())
        var n = 0
        while (n < buffer.size) {
            val read = input.read(buffer, n, buffer.size - n)
            if (read < 0) break
            n += read
        }
        buffer.copyOf(n)
    }

    private const val SNIFF_BYTES = 64 * 1024
}
