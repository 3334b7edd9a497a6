/*
 * Builds embed-player addresses for a fixed catalog of stream servers, chooses which server to
 * use, and rewrites an address's query for a chosen audio language. Each entry in `all` carries
 * its own builder function, and lookups by id fall back to DEFAULT_ID. The selectable list is
 * ALLOWED_IDS in its own order, minus any server that needs an IMDb id when none is given.
 * withDubLang takes an address already built by a server's builder and edits its query through
 * replaceQuery. Nothing is mutable, so calls need no particular order.
 */
package com.dalmetix.mobile.data.remote

object StreamServers {
    /**
     * byId falls back to this id and preferred forces it for rejected saved ids, so it must stay
     * present in `all` or the fallback in byId throws.
     */
    const val DEFAULT_ID = "vidfast"
    const val ZXCSTREAM_ID = "zxcstream"
    /**
     * Three of these ids also appear in ALLOWED_IDS; preferred rejects those anyway, so a saved
     * choice equal to any of them is replaced by DEFAULT_ID.
     */
    private val LEGACY_DEFAULT_IDS = setOf("moviesapi", "videasy", "vidsrcme-ru", "cinesrc", "zxcstream")
    /**
     * Order here is the order autoChain returns; every id must match an entry in `all`, since
     * unmatched ids are silently dropped by mapNotNull.
     */
    private val ALLOWED_IDS = listOf("vidfast", "moviesapi", "vixsrc", "cinesrc", "videasy", "vidsrcme")
    /**
     * The ids are the only codes withDubLang accepts; any other requested code is treated as "en".
     * The same list is offered by audioOptions for two servers.
     */
    val ZXCSTREAM_DUBS: List<StreamAudioOption> = listOf(
        StreamAudioOption("en", "Original"),
        StreamAudioOption("tl", "Tagalog"),
        StreamAudioOption("es", "Spanish"),
        StreamAudioOption("esla", "Spanish (LA)"),
        StreamAudioOption("pt", "Portuguese"),
        StreamAudioOption("ptbr", "Portuguese (BR)"),
        StreamAudioOption("hi", "Hindi"),
        StreamAudioOption("id", "Indonesian"),
        StreamAudioOption("fr", "French"),
        StreamAudioOption("ru", "Russian"),
        StreamAudioOption("ta", "Tamil"),
        StreamAudioOption("te", "Telugu"),
    )

    /**
     * Each builder receives kind, TMDB id, IMDb id, season and episode; ids must be unique because
     * byId and autoChain take the first match.
     */
    val all: List<StreamServer> = listOf(
        StreamServer("moviesapi", "MoviesAPI", false, ::moviesApiUrl),
        StreamServer("vidsrcme-ru", "VidSrc ME", false, ::vidSrcMeRuUrl),
        StreamServer("cinezo", "Cinezo", false, ::cinezoUrl),
        StreamServer("cinesrc", "CineSrc", false, ::cineSrcUrl),
        StreamServer("peestream", "PeeStream", false, ::peeStreamUrl),
        StreamServer("flaxmovies", "FlaxMovies", false, ::flaxMoviesUrl),
        StreamServer("vidlink", "VidLink", false, ::vidLinkUrl),
        StreamServer("vidsrc-embed", "VidSrc Embed", true, ::vidSrcEmbedUrl),
        StreamServer("videasy", "VidEasy", false, ::videasyUrl),
        StreamServer("111movies", "111Movies", false, ::movies111Url),
        StreamServer("vidzee", "VidZee", false, ::vidZeeUrl),
        StreamServer("vidsrc", "VidSrc", false, ::vidSrcUrl),
        StreamServer("vidsrc-sbs", "VidSrc SBS (often dubbed)", false, ::vidSrcSbsUrl),
        StreamServer("2embed", "2Embed", false, ::embed2Url),
        StreamServer("mapple", "Mapple", false, ::mappleUrl),
        StreamServer("primesrc", "PrimeSrc", false, ::primeSrcUrl),
        StreamServer("multiembed", "MultiEmbed", false, ::multiEmbedUrl),
        StreamServer("autoembed", "AutoEmbed", false, ::autoEmbedUrl),
        StreamServer("vixsrc", "VixSrc", false, ::vixSrcUrl),
        StreamServer("vidlove", "VidLove", false, ::vidLoveUrl),
        StreamServer("vidfast", "VidFast", false, ::vidFastUrl),
        StreamServer("zxcstream", "ZXCStream", false, ::zxcStreamUrl),
        StreamServer("filmu", "Filmu", false, ::filmuUrl),
        StreamServer("vidcore", "VidCore", false, ::vidCoreUrl),
        StreamServer("vaplayer", "VAPlayer", false, ::vaPlayerUrl),
        StreamServer("vares", "Vares", false, ::varesUrl),
        StreamServer("vidking", "VidKing", false, ::vidKingUrl),
        StreamServer("vidbolt", "VidBolt", false, ::vidBoltUrl),
        StreamServer("vidnest", "VidNest", false, ::vidNestUrl),
        StreamServer("vidsrcsu", "VidSrc.su", false, ::vidSrcSuUrl),
        StreamServer("vidgod", "VidGod", false, ::vidGodUrl),
        StreamServer("vidsrcme", "VidSrc.me", false, ::vidSrcMeUrl),
        StreamServer("1embed", "1Embed", false, ::embed1Url),
    )

    /**
     * Every builder treats any kind other than exactly "tv" as a movie and then ignores season and
     * episode.
     */
    private fun moviesApiUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://moviesapi.to/movie/$tmdbId?autoplay=1"
        else "https://moviesapi.to/tv/$tmdbId-$season-$episode?autoplay=1"

    private fun vidSrcMeRuUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String {
        // Only real IMDb ids ("tt...") are used; anything else falls back to the TMDB id
        val id = imdbId.takeIf { it.startsWith("tt") } ?: "$tmdbId"
        return if (kind != "tv") "https://vidsrcme.ru/embed/movie/$id/?autoplay=1&muted=0"
        else "https://vidsrcme.ru/embed/tv/$id/$season/$episode/?autoplay=1&muted=0"
    }

    private fun cinezoUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://player.cinezo.live/embed/movie/$tmdbId"
        else "https://player.cinezo.live/embed/tv/$tmdbId/$season/$episode"

    private fun cineSrcUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://cinesrc.st/embed/movie/$tmdbId?autoplay=1"
        else "https://cinesrc.st/embed/tv/$tmdbId?s=$season&e=$episode&autoplay=1"

    private fun peeStreamUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://peestream.in/embed/?tmdbId=$tmdbId&type=movie"
        else "https://peestream.in/embed/?tmdbId=$tmdbId&type=show&season=$season&episode=$episode"

    private fun flaxMoviesUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://flaxmovies.xyz/embed/movie/$tmdbId"
        else "https://flaxmovies.xyz/embed/tv/$tmdbId/$season/$episode"

    private fun vidLinkUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vidlink.pro/movie/$tmdbId?autoPlay=true"
        else "https://vidlink.pro/tv/$tmdbId/$season/$episode?autoPlay=true"

    /**
     * Uses the IMDb id directly with no TMDB fallback, which is why its entry is the only one
     * built with true in the third argument.
     */
    private fun vidSrcEmbedUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vidsrc-embed.ru/embed/movie/$imdbId"
        else "https://vidsrc-embed.ru/embed/tv/$imdbId-$season-$episode"

    private fun videasyUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://player.videasy.to/movie/$tmdbId?autoPlay=true"
        else "https://player.videasy.to/tv/$tmdbId/$season/$episode?autoPlay=true"

    private fun movies111Url(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://111movies.com/movie/$tmdbId?autoPlay=true"
        else "https://111movies.com/tv/$tmdbId/$season/$episode?autoPlay=true"

    private fun vidZeeUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://player.vidzee.wtf/embed/movie/$tmdbId"
        else "https://player.vidzee.wtf/embed/tv/$tmdbId/$season/$episode"

    private fun vidSrcUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vidsrc.to/embed/movie/$tmdbId"
        else "https://vidsrc.to/embed/tv/$tmdbId/$season/$episode"

    private fun vidSrcSbsUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vidsrc.sbs/embed/movie/$tmdbId?autoplay=1&color=e11d48&sub=en"
        else "https://vidsrc.sbs/embed/tv/$tmdbId/$season/$episode?autoplay=1&color=e11d48&sub=en"

    private fun embed2Url(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://www.2embed.cc/embed/$tmdbId"
        else "https://www.2embed.cc/embedtv/$tmdbId&s=$season&e=$episode"

    private fun mappleUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://mapple.uk/watch/movie/$tmdbId"
        else "https://mapple.uk/watch/tv/$tmdbId-$season-$episode"

    /**
     * Movies always use the TMDB id; episodes prefer the IMDb id and fall back to the TMDB id only
     * when the IMDb id is blank.
     */
    private fun primeSrcUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://primesrc.me/embed/movie?tmdb=$tmdbId"
        else "https://primesrc.me/embed/tv?imdb=${imdbId.ifBlank { "$tmdbId" }}&season=$season&episode=$episode"

    /**
     * The if-expression is the right operand of +, so for TV the base gains s and e parameters,
     * e.g. season 1 episode 2 appends s=1 and e=2.
     */
    private fun multiEmbedUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        "https://multiembed.mov/?video_id=$tmdbId&tmdb=1" +
            if (kind != "tv") "" else "&s=$season&e=$episode"

    private fun autoEmbedUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://player.autoembed.cc/embed/movie/$tmdbId"
        else "https://player.autoembed.cc/embed/tv/$tmdbId/$season/$episode"

    private fun vixSrcUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vixsrc.to/movie/$tmdbId?lang=en"
        else "https://vixsrc.to/tv/$tmdbId/$season/$episode?lang=en"

    private fun vidLoveUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://player.vidlove.cc/embed/movie/$tmdbId"
        else "https://player.vidlove.cc/embed/tv/$tmdbId/$season/$episode"

    /**
     * The same sub, lang and audio suffix follows both forms; withDubLang later replaces those
     * three keys for this server.
     */
    private fun vidFastUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        (if (kind != "tv") "https://vidfast.vc/movie/$tmdbId" else "https://vidfast.vc/tv/$tmdbId/$season/$episode") +
            "?sub=en&lang=en&audio=en"

    private fun zxcStreamUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://player.zxcstream.pro/player/movie/$tmdbId"
        else "https://player.zxcstream.pro/player/tv/$tmdbId/$season/$episode"

    private fun filmuUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://embed.filmu.in/movie/$tmdbId"
        else "https://embed.filmu.in/tv/$tmdbId/$season/$episode"

    /**
     * %23 is the percent-encoded '#', keeping the colour inside the query instead of starting a
     * fragment.
     */
    private fun vidCoreUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        (if (kind != "tv") "https://vidcore.net/movie/$tmdbId" else "https://vidcore.net/tv/$tmdbId/$season/$episode") +
            "?theme=%23e11d48"

    private fun vaPlayerUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vaplayer.ru/embed/movie/$tmdbId?skin=netflix&color=e11d48"
        else "https://vaplayer.ru/embed/tv/$tmdbId/$season/$episode?skin=netflix&color=e11d48"

    private fun varesUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vares.app/movie/$tmdbId"
        else "https://vares.app/tv/$tmdbId/$season/$episode"

    private fun vidKingUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://www.vidking.net/embed/movie/$tmdbId"
        else "https://www.vidking.net/embed/tv/$tmdbId/$season/$episode"

    private fun vidBoltUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vidbolt.xyz/movie/$tmdbId"
        else "https://vidbolt.xyz/tv/$tmdbId/$season/$episode"

    private fun vidNestUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vidnest.fun/movie/$tmdbId"
        else "https://vidnest.fun/tv/$tmdbId/$season/$episode"

    private fun vidSrcSuUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vidsrc.su/movie/$tmdbId?autoplay=true&colour=E11D48"
        else "https://vidsrc.su/tv/$tmdbId/$season/$episode?autoplay=true&colour=E11D48"

    private fun vidGodUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vidgod.net/movie/$tmdbId"
        else "https://vidgod.net/tv/$tmdbId/$season/$episode"

    private fun vidSrcMeUrl(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://vidsrc.me/embed/movie?tmdb=$tmdbId"
        else "https://vidsrc.me/embed/tv?tmdb=$tmdbId&season=$season&episode=$episode"

    private fun embed1Url(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        if (kind != "tv") "https://1embed.cc/embed/movie/$tmdbId"
        else "https://1embed.cc/embed/tv/$tmdbId/$season/$episode"

    /**
     * An unknown or null id returns the DEFAULT_ID entry rather than failing.
     */
    fun byId(id: String?): StreamServer =
        all.firstOrNull { it.id == id } ?: all.first { it.id == DEFAULT_ID }

    /**
     * imdbId is not consulted here; only the saved id decides.
     */
    fun preferred(savedId: String?, imdbId: String): StreamServer {
        // Null and blank saved ids both become DEFAULT_ID before the checks below.
        val id = savedId.orEmpty().ifBlank { DEFAULT_ID }
        // With the current sets only three saved ids survive; for example a saved legacy id is in
        // ALLOWED_IDS but still rejected by the legacy check and replaced by the default.
        return if (id.isNotBlank() && id !in LEGACY_DEFAULT_IDS && id in ALLOWED_IDS) {
            byId(id)
        } else {
            byId(DEFAULT_ID)
        }
    }

    /**
     * Same list as autoChain for the given IMDb id.
     */
    fun available(imdbId: String): List<StreamServer> = autoChain(imdbId)

    fun isRecommended(id: String): Boolean = id == DEFAULT_ID

    /**
     * Hard-coded labels; any id not named here, including unknown ids, is "Normal".
     */
    fun speedLabel(id: String): String = when (id) {
        "vidfast", "videasy", "111movies", "vixsrc", "vidsrcme-ru", "zxcstream",
        "vidlink", "cinesrc", "moviesapi" -> "Fast"
        "multiembed", "2embed", "vidsrc-sbs" -> "Slow"
        else -> "Normal"
    }

    /**
     * Two servers share the ZXCSTREAM_DUBS list; every other server offers no audio choice.
     */
    fun audioOptions(serverId: String): List<StreamAudioOption> = when (serverId) {
        "zxcstream", "vixsrc" -> ZXCSTREAM_DUBS
        else -> emptyList()
    }

    /**
     * Returns url unchanged for servers outside the three handled branches.
     */
    fun withDubLang(serverId: String, url: String, dubLang: String): String {
        // Validates dubLang against ZXCSTREAM_DUBS, so an unknown code such as "de" becomes "en"
        // before any branch uses it.
        val lang = ZXCSTREAM_DUBS.firstOrNull { it.id == dubLang }?.id ?: "en"
        // The ZXCSTREAM_ID branch appends dubLang rather than replacing it; the branch for the
        // other dub server swaps the lang value through vixLang.
        return when (serverId) {
            "zxcstream" -> {
                // Picks the separator so an address with no query gets '?' and one with a query
                // gets '&', e.g. adding tl gives dubLang=tl.
                val join = if (url.contains('?')) "&" else "?"
                "$url${join}dubLang=$lang"
            }
            "vixsrc" -> replaceQuery(url, "lang", vixLang(lang))
            "vidfast" -> {
                // Each replaceQuery moves its key to the end, so starting from
                // sub=en&lang=en&audio=en with lang "hi" the result is sub=hi&lang=hi&audio=hi.
                val withQuery = replaceQuery(
                    replaceQuery(
                        replaceQuery(url, "sub", lang),
                        "lang",
                        lang
                    ),
                    "audio",
                    lang
                )
                // A server parameter is added only for a non-English choice, giving for "hi" a
                // trailing server=hi.
                if (lang == "en") withQuery else replaceQuery(withQuery, "server", lang)
            }
            else -> url
        }
    }

    /**
     * Maps ZXCSTREAM_DUBS codes to the codes written into the lang value: regional variants
     * collapse to their base language ("esla" to "es", "ptbr" to "pt"), "tl" becomes "fil", and
     * anything unmatched becomes "en".
     */
    private fun vixLang(id: String): String = when (id) {
        "tl" -> "fil"
        "es", "esla" -> "es"
        "pt", "ptbr" -> "pt"
        "hi" -> "hi"
        "id" -> "id"
        "fr" -> "fr"
        "ru" -> "ru"
        "ta" -> "ta"
        "te" -> "te"
        else -> "en"
    }

    /**
     * Removes every existing pair whose name matches key, ignoring case, then appends key=value as
     * the last pair.
     */
    private fun replaceQuery(url: String, key: String, value: String): String {
        val base = url.substringBefore('?')
        // Only the first '?' splits base from query; with no '?' the query is empty and the whole
        // url is the base.
        val query = url.substringAfter('?', "")
        // An empty query splits into one blank piece, which the filter drops, so an address with
        // no query ends up with just key=value.
        val parts = query.split('&')
            .filter { it.isNotBlank() && !it.startsWith("$key=", ignoreCase = true) }
            .plus("$key=$value")
            .joinToString("&")
        return if (parts.isBlank()) base else "$base?$parts"
    }

    /**
     * Keeps a server unless it needs an IMDb id and imdbId is blank; the default empty argument
     * therefore drops any such server.
     */
    fun autoChain(imdbId: String = ""): List<StreamServer> {
        return ALLOWED_IDS.mapNotNull { id -> all.firstOrNull { it.id == id } }.filter { server ->
            !server.needsImdb || imdbId.isNotBlank()
        }
    }

    /**
     * Same list as autoChain, so TV choices and available servers never differ for the same IMDb
     * id.
     */
    fun tvChoices(imdbId: String = ""): List<StreamServer> = autoChain(imdbId)
}
