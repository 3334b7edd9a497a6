// Stands in for the stream servers behind the app's embed pages (vidfast.vc, moviesapi.to,
// vixsrc.to, cinesrc.st, player.videasy.to, vidsrc.me and any other host, reached as
// /embed/<host>/<path> through ShadowStandInWebView or StubServer.local): per host and title an
// HTML page naming an HLS master playlist with its token (at this server's own address, the only
// one the app's HTTP clients reach here), an ad and caption files, or a page
// naming no stream; and the streams themselves (master and media playlists, MPEG-TS segments or
// AES-128 fMP4 segments with their key and init map, SAMPLE-AES playlists) and their WebVTT
// captions, all computed from stub-data.json's "embeds".
package com.dalmetix.stubs

import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class EmbedStub(private val data: StubData, private val base: () -> String) : StubService {
    private val embeds = data.embeds
    private val hosts = embeds.obj("hosts").mapValues { (_, ids) -> ids.jsonArray.map { it.jsonPrimitive.int } }
    private val variants = embeds.list("variants", JsonElement::jsonArray).map { it[0].jsonPrimitive.int to it[1].jsonPrimitive.int }
    private val segments = embeds.int("segments")!!
    private val seconds = embeds.int("segment_seconds")!!
    private val aes128 = embeds.ints("aes128")
    private val sampleAes = embeds.ints("sample_aes")
    private val captions = embeds.strs("captions")

    private enum class Kind { CLEAR, AES128, SAMPLE_AES }

    /** A film, or one episode of a show; its id is "<tmdb>" or "<tmdb>-<season>-<episode>". */
    private inner class Stream(val title: StubData.Title, val season: Int, val episode: Int) {
        val id = if (title.media == "tv") "${title.id}-$season-$episode" else "${title.id}"
        val label = if (title.media == "tv") "%s S%02dE%02d".format(title.name, season, episode) else title.name
        val kind = when (title.id) {
            in aes128 -> Kind.AES128
            in sampleAes -> Kind.SAMPLE_AES
            else -> Kind.CLEAR
        }
        val ext = if (kind == Kind.AES128) "m4s" else "ts"
        val key = digest("key:$id")
        val iv = digest("iv:$id")
        val token = digest("token:$id").copyOf(8).hex()
    }

    override fun handle(req: StubRequest): StubResponse {
        val host = req.path.substringBefore('/').lowercase()
        val path = req.path.substringAfter('/', "").split('/')
        return when {
            path[0] == "hls" -> stream(path.drop(1), req.query)
            path[0] == "subs" -> caption(path.drop(1))
            "movie" in path || "tv" in path -> page(host, path, req.query)
            else -> null
        } ?: StubResponse(404, "text/plain", "Not found".encodeToByteArray())
    }

    // ── Pages ──

    /**
     * The TMDB id, season and episode are the numbers of the path (/movie/<id>, /tv/<id>/<s>/<e>,
     * /tv/<id>-<s>-<e>) followed by the query's tmdb, s or season, e or episode.
     */
    private fun page(host: String, path: List<String>, q: Map<String, String>): StubResponse {
        val numbers = path.flatMap { part -> Regex("\\d+").findAll(part).map { it.value }.toList() } +
            listOfNotNull(q["tmdb"], q["s"] ?: q["season"], q["e"] ?: q["episode"])
        val stream = find(if ("tv" in path) "tv" else "movie", numbers.mapNotNull(String::toIntOrNull))
            ?.takeIf { it.title.id in hosts[host].orEmpty() }
        val player = if (stream == null) {
            "<p class=\"notice\">This video isn't available on $host.</p>\n"
        } else {
            "<video id=\"player\" controls crossorigin=\"anonymous\">\n" + captions.joinToString("") {
                "  <track kind=\"captions\" src=\"/subs/${stream.id}/$it.vtt\" srclang=\"$it\" label=\"${Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH)}\">\n"
            } + "</video>\n<script>player.setup({\"file\": \"${base()}/embed/cdn.$host/hls/${stream.id}/master.m3u8?token=${stream.token}\"});</script>\n"
        }
        val html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${stream?.label ?: "Video unavailable"}</title>\n" +
            "<script async src=\"https://securepubads.g.doubleclick.net/tag/js/gpt.js?network=$host\"></script>\n" +
            "</head><body>\n$player</body></html>\n"
        return StubResponse(200, "text/html;charset=utf-8", html.encodeToByteArray())
    }

    /** A released film, or an aired episode of a show, from [numbers] = tmdb id, season, episode. */
    private fun find(media: String, numbers: List<Int>): Stream? {
        val title = data.title(media, numbers.getOrNull(0)) ?: return null
        if (media == "movie") return Stream(title, 0, 0).takeIf { title.date?.let { it <= data.today } == true }
        val episode = title.episodes.firstOrNull { it.season == numbers.getOrNull(1) && it.number == numbers.getOrNull(2) }
        return episode?.takeIf { it.air <= data.today }?.let { Stream(title, it.season, it.number) }
    }

    private fun byId(id: String): Stream? {
        val numbers = id.split('-').map { it.toIntOrNull() ?: return null }
        return find(if (numbers.size == 3) "tv" else "movie", numbers)
    }

    // ── Streams: hls/<id>/master.m3u8?token=..., hls/<id>/<height>p/(index.m3u8|seg<N>.ts|seg<N>.m4s|key.bin|init.mp4) ──

    private fun stream(path: List<String>, q: Map<String, String>): StubResponse? {
        val stream = path.getOrNull(0)?.let(::byId) ?: return null
        if (path.drop(1) == listOf("master.m3u8")) {
            if (q["token"] != stream.token) return StubResponse(403, "text/plain", "Invalid token".encodeToByteArray())
            return playlist("#EXTM3U\n#EXT-X-VERSION:3\n" + variants.joinToString("") { (height, bandwidth) ->
                "#EXT-X-STREAM-INF:BANDWIDTH=$bandwidth,RESOLUTION=${height * 16 / 9}x$height\n${height}p/index.m3u8\n"
            })
        }
        val height = path.getOrNull(1)?.removeSuffix("p")?.toIntOrNull()?.takeIf { h -> variants.any { it.first == h } }
        if (height == null || path.size != 3) return null
        val segment = Regex("seg(\\d+)\\.${stream.ext}").matchEntire(path[2])?.groupValues?.get(1)?.toInt()?.takeIf { it < segments }
        return when {
            path[2] == "index.m3u8" -> playlist(media(stream))
            path[2] == "key.bin" && stream.kind != Kind.CLEAR -> StubResponse(200, "application/octet-stream", stream.key)
            path[2] == "init.mp4" && stream.kind == Kind.AES128 -> StubResponse(200, "video/mp4", box("ftyp", "isom\u0000\u0000\u0002\u0000isomiso6".encodeToByteArray()))
            segment == null -> null
            stream.kind == Kind.AES128 -> StubResponse(200, "video/iso.segment", encrypt(stream, box("moof", filler("${stream.id}/$height/$segment", 1024))))
            else -> StubResponse(200, "video/mp2t", transportStream("${stream.id}/$height/$segment"))
        }
    }

    private fun media(stream: Stream) = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:${if (stream.kind == Kind.AES128) 6 else 3}\n#EXT-X-TARGETDURATION:$seconds\n")
        append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        val iv = "0x" + stream.iv.hex()
        when (stream.kind) {
            Kind.AES128 -> append("#EXT-X-MAP:URI=\"init.mp4\"\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=$iv\n")
            Kind.SAMPLE_AES -> append("#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"key.bin\",IV=$iv,KEYFORMAT=\"identity\"\n")
            Kind.CLEAR -> {}
        }
        repeat(segments) { append("#EXTINF:$seconds.000,\nseg$it.${stream.ext}\n") }
        append("#EXT-X-ENDLIST\n")
    }

    private fun playlist(text: String) = StubResponse(200, "application/vnd.apple.mpegurl", text.encodeToByteArray())

    /** Eight 188-byte MPEG-TS packets, the first on PID 0 (PAT), the rest on PID 0x100. */
    private fun transportStream(seed: String): ByteArray {
        val bytes = filler(seed, 188 * 8)
        for (p in 0 until 8) {
            bytes[p * 188] = 0x47
            bytes[p * 188 + 1] = if (p == 0) 0x40 else 0x41
            bytes[p * 188 + 2] = 0
            bytes[p * 188 + 3] = 0x10
        }
        return bytes
    }

    private fun encrypt(stream: Stream, plain: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(stream.key, "AES"), IvParameterSpec(stream.iv)) }
            .doFinal(plain)

    // ── Captions: subs/<id>/<lang>.vtt, a cue per segment ──

    private fun caption(path: List<String>): StubResponse? {
        val stream = path.getOrNull(0)?.let(::byId) ?: return null
        val lang = path.getOrNull(1)?.takeIf { path.size == 2 && it.endsWith(".vtt") }?.removeSuffix(".vtt")?.takeIf { it in captions } ?: return null
        val text = buildString {
            append("WEBVTT\n\n")
            repeat(segments) { i ->
                append("${cueTime(i * seconds)} --> ${cueTime((i + 1) * seconds - 1)}\n[$lang] ${stream.label} ${i + 1}/$segments\n\n")
            }
        }
        return StubResponse(200, "text/vtt;charset=utf-8", text.encodeToByteArray())
    }

    private fun cueTime(s: Int) = "%02d:%02d:%02d.000".format(s / 3600, s / 60 % 60, s % 60)

    private companion object {
        fun digest(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()).copyOf(16)

        fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

        /** [size] bytes that differ per [seed]. */
        fun filler(seed: String, size: Int): ByteArray {
            val h = seed.hashCode()
            return ByteArray(size) { (h + it * 31 + (it shr 8)).toByte() }
        }

        /** An MP4 box: 32-bit size, type, payload. */
        fun box(type: String, payload: ByteArray): ByteArray {
            val size = 8 + payload.size
            return byteArrayOf((size shr 24).toByte(), (size shr 16).toByte(), (size shr 8).toByte(), size.toByte()) +
                type.encodeToByteArray() + payload
        }
    }
}
