/*
 * Ranks URLs seen during playback by how likely each is to be the main HLS, DASH or MP4 stream,
 * recognizes subtitle files, and checks audio-track languages. Both score overloads first pass the
 * URL through harvestUrl, so a DASH segment from that one host is judged as its directory's
 * index.mpd manifest. The audio checks share languageMatches, which expands a requested language
 * into the alias list from audioAliases. lacksRequestedAudio also fetches the playlist over HTTP
 * and reads its EXT-X-MEDIA tags. The only state is the fixed host set and regexes.
 */
package com.dalmetix.mobile.player

import android.net.Uri
import java.util.Locale

object StreamProbe {
    private val playerHosts = setOf(
        "cloudorchestranova.com",
        "cloudnestra.com",
        "vidsrcme.ru",
        "vidsrc.me",
        "vidsrc.xyz",
        "vidsrc.net",
        "vidsrc.rip",
        "rabbitstream.net",
        "megacloud.store",
        "megacloud.blog",
        "jwpcdn.com",
        "jwplayer.com",
        "jwplatform.com",
        "moviesapi.to",
        "cinesrc.st",
        "vidfast.vc",
        "vixsrc.to",
        "vixcloud.co",
        "moviesapi.club",
        "vidspark.to",
        "zxcstream.pro",
        "zxcstream.xyz",
        "zxcprime.xyz",
        "vidstuck.xyz",
        "hakunaymatata.com",
    )

    /**
     * Rewrites a hakunaymatata DASH segment URL (`.../dash/.../init-stream.m4s`
     * and the like) to the `index.mpd` manifest in the same directory.
     * Purely a path rewrite, no network.
     */
    fun harvestUrl(raw: String): String {
        // A string that Uri.parse can't handle is returned unchanged rather than failing.
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return raw
        return harvestUrl(uri).toString()
    }

    fun harvestUrl(uri: Uri): Uri {
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val path = uri.encodedPath.orEmpty()
        // Only segment-like URLs under a /dash/ directory are rewritten, so
        // "/v/dash/abc/chunk-stream0-00001.m4s" becomes "/v/dash/abc/index.mpd". Anything else,
        // including the manifest itself, comes back as the same Uri.
        if (host.contains("hakunaymatata") &&
            path.contains("/dash/") &&
            (path.endsWith(".m4s") || path.contains("init-stream") || path.contains("chunk-stream"))
        ) {
            val base = path.substringBeforeLast('/')
            // buildUpon replaces only the path, so the scheme, host, query and fragment, such as a
            // token, carry over to the manifest URL.
            return uri.buildUpon().encodedPath("$base/index.mpd").build()
        }
        return uri
    }

    fun score(raw: String, headers: Map<String, String> = emptyMap()): Int {
        val uri = runCatching { Uri.parse(harvestUrl(raw)) }.getOrNull() ?: return -1
        return score(uri, headers)
    }

    /**
     * -1 means not a stream; otherwise higher means more likely the main stream. Rejections come
     * first, then a base for the format plus bonuses. For example, a trusted host with
     * "/hls/master.m3u8?token=x" scores 18 + 20 + 16 + 24 = 78, while an unknown host's
     * "/movie.mp4" scores 6.
     */
    fun score(uri: Uri, headers: Map<String, String> = emptyMap()): Int {
        val resolved = harvestUrl(uri)
        if (AdBlock.blocked(resolved)) return -1
        val host = resolved.host?.lowercase(Locale.ROOT).orEmpty().removePrefix("www.")
        val path = resolved.encodedPath.orEmpty().lowercase(Locale.ROOT)
        // Query and fragment are part of raw, so ".m3u8" or ".mpd" anywhere in the URL counts
        // below.
        val raw = resolved.toString().lowercase(Locale.ROOT)
        val accept = header(headers, "Accept").orEmpty().lowercase(Locale.ROOT)
        // Subtitle files are never streams, even when other hints match; caption handles them.
        if (path.endsWith(".vtt") || path.endsWith(".srt") || path.endsWith(".ass")) return -1

        val trustedHost = playerHosts.any { host == it || host.endsWith(".$it") }
        // "playlist" and "master" alone are too common to mean HLS, so they only count on a
        // trusted host.
        val hls = path.endsWith(".m3u8") || raw.contains(".m3u8") || accept.contains("mpegurl") ||
            path.contains("/hls/") || ((path.contains("playlist") || path.contains("master")) && trustedHost)
        // A /dash/ path counts as DASH unless it names a leftover .m4s segment.
        val dash = path.endsWith(".mpd") || raw.contains(".mpd") || accept.contains("dash+xml") ||
            (path.contains("/dash/") && !path.endsWith(".m4s") && !raw.contains(".m4s"))
        val progressive = path.endsWith(".mp4") || path.endsWith(".m4v")
        if (!hls && !dash && !progressive) return -1
        // Checked after format detection, so an ad host or an ad word rejects even a real-looking
        // .m3u8.
        if (hostLooksLikeAd(host) || AD_HINT.containsMatchIn(raw)) return -1
        // The query pair must be exactly type=video, so "type=videos" does not match.
        if (Regex("(?:^|[?&])type=video(?:&|$)").containsMatchIn(raw)) return -1
        // HLS wins when a URL shows both HLS and DASH hints. Progressive files get the smallest
        // base, so they rank below adaptive streams when the bonuses are equal.
        var score = when {
            hls -> 18
            dash -> 14
            else -> 6
        }
        if (trustedHost) score += 20
        // Only one path bonus applies: "master" takes +16 even if "playlist" also appears.
        when {
            path.contains("master") -> score += 16
            path.contains("playlist") || path.contains("index") || path.contains("/hls/") -> score += 8
        }
        if (raw.contains("token=")) score += 24
        // hakunaymatata DASH manifests get an extra boost.
        if (host.contains("hakunaymatata") && (path.endsWith(".mpd") || path.contains("index.mpd"))) score += 24
        // A token-free "/v/dash/abc/index.mpd" on a subdomain of that DASH host scores 14 + 20 + 8
        // + 24 = 66.
        return score
    }

    /**
     * Drops the fragment, so "a.m3u8?x=1#lang=es" becomes "a.m3u8?x=1", and preferredAudioLang
     * never sees a language given only in the fragment.
     */
    fun playbackUrl(raw: String): String = raw.substringBefore('#')

    /**
     * The audio language this stream is supposed to play in, taken from the
     * URL's `lang` or `dubLang` query parameter; English when neither is set.
     */
    fun preferredAudioLang(raw: String): String {
        // "lang" wins over "dubLang", and "?dubLang=ES" gives "es". An unparseable URL or blank
        // values give "en".
        val uri = runCatching { Uri.parse(playbackUrl(raw)) }.getOrNull() ?: return "en"
        return (uri.getQueryParameter("lang").orEmpty().ifBlank {
            uri.getQueryParameter("dubLang").orEmpty()
        }).trim().lowercase(Locale.ROOT).ifBlank { "en" }
    }

    /**
     * Whether the given audio tracks include one in [preferLang]. Tracks with
     * neither a name nor a real language tag can't decide anything; when no
     * track decides, the result is [AudioPresence.Unknown].
     */
    fun audioPresence(preferLang: String, languages: List<String>, names: List<String> = emptyList()): AudioPresence {
        // Names pair with languages by index. A missing name becomes "", and extra names are
        // ignored.
        val tracks = languages.mapIndexed { index, language -> language to names.getOrElse(index) { "" } }
        // No tracks at all is Silent, which is distinct from Unknown.
        if (tracks.isEmpty()) return AudioPresence.Silent
        val decided = tracks.any { (language, name) ->
            val tag = language.trim().lowercase(Locale.ROOT)
            // Languages ["und", "und"] with no names give Unknown, while ["und"] named "English"
            // gives Present for "en".
            if (name.isBlank() && (tag.isBlank() || tag == "und" || tag == "unknown")) return@any false
            return@any true
        }
        if (!decided) return AudioPresence.Unknown
        return if (tracks.any { (language, name) -> languageMatches(preferLang, language, name) }) {
            AudioPresence.Present
        } else {
            AudioPresence.Missing
        }
    }

    /** Fail-open: a playlist that can't be read is never reported as lacking audio. */
    fun lacksEnglishAudio(raw: String, headers: Map<String, String> = emptyMap()): Boolean =
        lacksRequestedAudio(raw, headers, preferLang = "en")

    /**
     * Whether the HLS playlist at [raw] declares AUDIO groups of which none
     * matches [preferLang]. Fail-open when the playlist can't be read or
     * declares no AUDIO groups.
     */
    fun lacksRequestedAudio(raw: String, headers: Map<String, String> = emptyMap(), preferLang: String = preferredAudioLang(raw)): Boolean {
        // Returns false, meaning not lacking, on any fetch failure, on a non-2xx status, or on a
        // body without #EXTM3U or <MPD. A DASH body has no EXT-X-MEDIA lines, so it also gives
        // false.
        val body = fetchText(playbackUrl(raw), headers) ?: return false
        val audios = body.replace("\r\n", "\n").lines().map { it.trim() }.filter {
            it.startsWith("#EXT-X-MEDIA", ignoreCase = true) && hlsAttr(it, "TYPE").equals("AUDIO", ignoreCase = true)
        }
        if (audios.isEmpty()) return false
        // True only when every AUDIO tag fails on both LANGUAGE and NAME. A lone
        // LANGUAGE="es",NAME="Espanol" tag makes "en" lacking.
        return audios.none { tag -> languageMatches(preferLang, hlsAttr(tag, "LANGUAGE"), hlsAttr(tag, "NAME")) }
    }

    /**
     * Input "esla" selects the Spanish list, which holds "lat" and "latino" but not "esla" itself.
     * Unlisted input is its own only alias, so "nl" matches only "nl" and forms built on it.
     */
    fun audioAliases(preferLang: String): List<String> = when (preferLang.lowercase(Locale.ROOT)) {
        "en", "eng", "english" -> listOf("en", "eng", "english")
        "spanish", "es", "spa", "esla" -> listOf("es", "spa", "spanish", "lat", "latino")
        "french", "fr", "fre", "fra" -> listOf("fr", "fre", "fra", "french")
        "portuguese", "pt", "por", "ptbr" -> listOf("pt", "por", "portuguese", "brazilian")
        "indonesian", "id", "ind" -> listOf("id", "ind", "indonesian")
        "filipino", "fil", "tgl", "tl", "tagalog" -> listOf("tl", "fil", "tgl", "tagalog", "filipino")
        "arabic", "ar", "ara" -> listOf("ar", "ara", "arabic")
        "german", "de", "ger", "deu" -> listOf("de", "ger", "deu", "german")
        "italian", "it", "ita" -> listOf("it", "ita", "italian")
        "russian", "ru", "rus" -> listOf("ru", "rus", "russian")
        "hindi", "hi", "hin" -> listOf("hi", "hin", "hindi")
        "tamil", "ta", "tam" -> listOf("ta", "tam", "tamil")
        "telugu", "te", "tel" -> listOf("te", "tel", "telugu")
        "korean", "ko", "kr", "kor" -> listOf("ko", "kr", "kor", "korean")
        "japanese", "ja", "jp", "jpn" -> listOf("ja", "jp", "jpn", "japanese")
        "chinese", "zh", "chi", "zho", "cmn", "yue", "cn" -> listOf("zh", "cn", "zho", "chi", "chinese", "cmn", "yue")
        "thai", "th", "tha" -> listOf("th", "tha", "thai")
        "vietnamese", "vi", "vie" -> listOf("vi", "vie", "vietnamese")
        else -> listOf(preferLang.lowercase(Locale.ROOT))
    }

    /** Normalizes common full names and ISO codes to a compact canonical language code. */
    fun canonicalLang(raw: String): String {
        val value = raw.trim().lowercase(Locale.ROOT)
        if (value.isBlank() || value == "und" || value == "unknown") return ""
        // The first match wins, so "spanish" gives "es". Anything else keeps its first two letters,
        // so "fr-ca" gives "fr".
        return when {
            // "eng-us" matches the English aliases through "eng-" and gives "en"; "dutch" matches
            // nothing and gives "du".
            languageMatches("en", value) -> "en"
            languageMatches("tl", value) -> "tl"
            languageMatches("ja", value) -> "ja"
            languageMatches("ko", value) -> "ko"
            languageMatches("zh", value) -> "zh"
            languageMatches("hi", value) -> "hi"
            else -> listOf("es", "fr", "pt", "id", "ar", "de", "it", "ru", "ta", "te", "th", "vi")
                .firstOrNull { languageMatches(it, value) } ?: value.take(2)
        }
    }

    /**
     * Returns null unless the URL looks like a VTT, SRT or ASS/SSA file that is neither ad-blocked
     * nor a thumbnail track. The label falls back from the hint to the language to "Subtitles".
     */
    fun caption(uri: Uri, languageHint: String = ""): ResolvedSubtitle? {
        if (AdBlock.blocked(uri)) return null
        val path = uri.encodedPath.orEmpty().lowercase(Locale.ROOT)
        val raw = uri.toString().lowercase(Locale.ROOT)
        if (isThumbnailTrack(raw, languageHint)) return null
        val format = when {
            // A URL containing both ".vtt" and ".srt" is reported as vtt.
            path.endsWith(".vtt") || raw.contains(".vtt") -> "vtt"
            path.endsWith(".srt") || raw.contains(".srt") -> "srt"
            path.endsWith(".ass") || path.endsWith(".ssa") || ASS_HINT.containsMatchIn(raw) -> "ass"
            else -> return null
        }
        val language = normalizeLanguage(languageHint.ifBlank { languageFrom(uri) })
        val label = languageHint.ifBlank { language.ifBlank { "Subtitles" } }
        if (isThumbnailTrack(label, language)) return null
        return ResolvedSubtitle(uri.toString(), language, label, format)
    }

    /**
     * The first non-blank query key wins. Otherwise a 2–3 letter file name before a subtitle
     * extension is used, so "/subs/eng_us.srt" gives "eng", normalized to "en".
     */
    private fun languageFrom(uri: Uri): String {
        listOf("lang", "language", "label", "hl").forEach { key ->
            uri.getQueryParameter(key).orEmpty().takeIf { it.isNotBlank() }?.let { return normalizeLanguage(it) }
        }
        val path = uri.encodedPath.orEmpty().lowercase(Locale.ROOT)
        return normalizeLanguage(Regex("(?:^|/)([a-z]{2,3})(?:[-_][a-z]{2,4})?(?:\\.vtt|\\.srt|\\.ass|\\.ssa)")
            .find(path)?.groupValues?.getOrNull(1).orEmpty())
    }

    /**
     * Prefix tests run in order, so any value starting with "en" becomes "en", and words that name
     * no real language map to "". Other values are cut to 8 characters, so "deutsch-de" gives
     * "deutsch-".
     */
    private fun normalizeLanguage(raw: String): String {
        val value = raw.trim().lowercase(Locale.ROOT)
        if (value.isBlank() || value in setOf("off", "none", "disabled", "thumbnails", "chapters", "metadata", "captions", "subtitles")) return ""
        return when {
            value.startsWith("en") || value.contains("english") -> "en"
            value.startsWith("es") || value.contains("spanish") -> "es"
            value.startsWith("fr") || value.contains("french") -> "fr"
            value.startsWith("pt") || value.contains("portuguese") -> "pt"
            value.startsWith("id") || value.contains("indonesia") -> "id"
            value.startsWith("fil") || value.contains("tagalog") || value == "tl" -> "tl"
            else -> value.take(8)
        }
    }

    /**
     * Parts are joined with spaces so that one call can test a URL and a hint together. All-blank
     * input gives false.
     */
    fun isThumbnailTrack(vararg parts: String): Boolean {
        val value = parts.joinToString(" ").lowercase(Locale.ROOT)
        return value.isNotBlank() && THUMBNAIL_HINT.containsMatchIn(value)
    }

    /**
     * Ad words must sit between separators or at an end, so "/ad/" and "ima3." match while
     * "/adsl/" and "/shadow/" do not.
     */
    private val AD_HINT = Regex("(?:^|[/?&._-])(?:ads?|preroll|preview|trailer|ima3?|vast)(?:[/?&._-]|$)")
    /** ".ass" with no letter after it, so "/sub.ass?x" matches but ".assets" does not. */
    private val ASS_HINT = Regex("\\.ass(?![a-z])")
    /**
     * Matched as a substring anywhere, so "thumbnails" and "sprites" match too.
     */
    private val THUMBNAIL_HINT = Regex("(?:thumb|sprite|storyboard|seekbar|/static/\\d*im/)")

    /**
     * If several keys differ only by case, the first in map order wins.
     */
    private fun header(headers: Map<String, String>, key: String): String? =
        headers.entries.firstOrNull { it.key.lowercase(Locale.ROOT) == key.lowercase(Locale.ROOT) }?.value

    private fun hostLooksLikeAd(host: String): Boolean =
        host.contains("doubleclick") || host.contains("googlesyndication") || host.contains("googleadservices") ||
            host.contains("imasdk") || host.contains("adsystem") || host.startsWith("ads.") || host.startsWith("ad.")

    /**
     * A part matches when it equals an alias or carries it as a code prefix ("en-us", "eng_gb"), a
     * first or last word ("english 5.1", "stereo en"), an inner word or "(en)". Because of these
     * whole-word rules, "french" does not match "en".
     */
    fun languageMatches(preferLang: String, vararg parts: String?): Boolean {
        val languageAliases = audioAliases(preferLang)
        return parts.filterNotNull().any { raw ->
            val value = raw.trim().lowercase(Locale.ROOT)
            value.isNotBlank() && value != "und" && value != "unknown" &&
                languageAliases.any { alias ->
                    value == alias ||
                        value.startsWith("$alias-") ||
                        value.startsWith("${alias}_") ||
                        value.startsWith("$alias ") ||
                        value.endsWith(" $alias") ||
                        value.contains(" $alias ") ||
                        value.contains("($alias)")
                }
        }
    }

    private fun hlsAttr(line: String, key: String): String? {
        // A quoted value runs to its closing quote and an unquoted one to the next comma, so
        // LANGUAGE="en-US" gives "en-US".
        val match = Regex("$key=(\"[^\"]+\"|[^,]+)", RegexOption.IGNORE_CASE).find(line) ?: return null
        return match.groupValues[1].trim().trim('"')
    }

    /**
     * Any exception, from a malformed URL to a 4-second timeout, becomes null through runCatching.
     */
    private fun fetchText(url: String, headers: Map<String, String>): String? = runCatching {
        val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        connection.connectTimeout = 4000
        connection.readTimeout = 4000
        connection.instanceFollowRedirects = true
        connection.requestMethod = "GET"
        // The caller's User-Agent is sent when present; otherwise a fixed default string is sent.
        connection.setRequestProperty("User-Agent", header(headers, "User-Agent") ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
        header(headers, "Referer")?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Referer", it) }
        header(headers, "Origin")?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Origin", it) }
        val code = connection.responseCode
        if (code !in 200..299) return@runCatching null
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        // Only bodies that look like an HLS or DASH manifest are returned, so an HTML error page
        // gives null.
        body.takeIf { it.contains("#EXTM3U", ignoreCase = true) || it.contains("<MPD", ignoreCase = true) }
    }.getOrNull()
}
