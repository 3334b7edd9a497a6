package com.dalmetix.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.dalmetix.mobile.data.model.Episode
import com.dalmetix.mobile.data.model.NextUp
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.SeasonInfo
import com.dalmetix.mobile.data.model.TitleDetails
import com.dalmetix.mobile.data.model.episodeCode
import com.dalmetix.mobile.data.offline.OfflineItem
import com.dalmetix.mobile.data.offline.OfflinePlayable
import com.dalmetix.mobile.data.remote.StreamServer
import com.dalmetix.mobile.data.remote.StreamServers
import com.dalmetix.mobile.data.repository.SeasonNumberComparator
import com.dalmetix.mobile.player.AdBlock
import com.dalmetix.mobile.player.CaptionQuery
import com.dalmetix.mobile.player.NativeStreamPlayer
import com.dalmetix.mobile.player.PlayerJs
import com.dalmetix.mobile.player.ResolvedStream
import com.dalmetix.mobile.player.ResolvedSubtitle
import com.dalmetix.mobile.player.StreamHarvester
import com.dalmetix.mobile.player.StreamProbe
import com.dalmetix.mobile.ui.player.CaptionChoice
import com.dalmetix.mobile.ui.player.EpisodePickerOverlay
import com.dalmetix.mobile.ui.player.NextEpisodeEndCard
import com.dalmetix.mobile.ui.player.PauseTitleCard
import com.dalmetix.mobile.ui.player.PlaybackRetryScreen
import com.dalmetix.mobile.ui.player.RewatchScreen
import com.dalmetix.mobile.ui.player.SkipIntroButton
import com.dalmetix.mobile.ui.player.SourcePicker
import com.dalmetix.mobile.ui.player.SubtitlePicker
import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.DalmetixTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Plays one title or episode. A stream is found by loading embed pages in a hidden WebView
 * ([StreamHarvester]): the saved server's first, then the rest of [StreamServers.autoChain]; the
 * first stream whose audio passes plays in [NativeStreamPlayer]. When no page gives one, the first
 * server's page plays in a visible WebView driven by [PlayerJs] through the window.Dalmetix bridge.
 * An offline path extra plays the stored download instead. Progress goes to continue watching;
 * the overlays are Compose, in a ComposeView over the player.
 */
class PlayerActivity : ComponentActivity() {
    private val container get() = (application as DalmetixApplication).appContainer

    var media: String = "movie"
        private set
    var tmdbId: Int = 0
        private set
    var season: Int = 1
        private set
    var episode: Int = 1
        private set

    /** Bumped by every caption choice, so an earlier OpenSubtitles search drops its result. */
    var captionFollowEpoch: Int = 0
        private set
    var selectedOsFileId: Long? = null
    var nativePlayer: NativeStreamPlayer? = null
        private set

    /** The title's backdrop, shown while a stream is being found. */
    var posterFrame: Bitmap? by mutableStateOf(null)

    private lateinit var host: FrameLayout
    private var offlinePath: String? = null
    // The server Play was started with, then the one picked in the source picker.
    private var savedServerId = ""
    private var details: TitleDetails? by mutableStateOf(null)
    private var imdbId = ""
    private var servers: List<StreamServer> = emptyList()
    private var serverIndex = 0
    private var resolveJob: Job? = null
    private var web: WebView? = null
    private var webTried = false
    private var webPlaying = false
    private var webPositionSec = 0.0
    private var ended = false
    private var startPct = 0f

    private var panel by mutableStateOf(Panel.None)
    // No stream plays yet: the poster and a spinner, under whatever panel is open.
    private var loading by mutableStateOf(true)
    private var retryMessage by mutableStateOf("")
    private var skipIntro by mutableStateOf(false)
    private var nextUp: NextUp? by mutableStateOf(null)
    private var captionChoice by mutableStateOf(CaptionChoice.Stream)
    private var progress by mutableFloatStateOf(0f)
    private var seasons: List<SeasonInfo> by mutableStateOf(emptyList())
    private var viewingSeason by mutableIntStateOf(1)
    private val episodeCatalog = mutableStateMapOf<Int, List<Episode>>()
    // Captions found for the episode being played, by URL: each stream it plays carries them.
    private val streamCaptions = mutableMapOf<String, ResolvedSubtitle>()

    private enum class Panel { None, Paused, EndCard, Rewatch, Retry, Episodes, Sources, Subtitles }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        media = intent.getStringExtra(EXTRA_MEDIA) ?: "movie"
        tmdbId = intent.getIntExtra(EXTRA_ID, 0)
        season = intent.getIntExtra(EXTRA_SEASON, 1)
        episode = intent.getIntExtra(EXTRA_EPISODE, 1)
        offlinePath = intent.getStringExtra(EXTRA_OFFLINE)
        savedServerId = intent.getStringExtra(EXTRA_SERVER).orEmpty()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        host = FrameLayout(this)
        setContentView(host)
        WindowCompat.getInsetsController(window, host).hide(WindowInsetsCompat.Type.systemBars())
        nativePlayer = NativeStreamPlayer(
            context = this,
            host = host,
            onPlaying = ::onPlaying,
            onError = { if (!ended) advance() },
            onMissingAudio = { if (!ended) advance() },
            onProgress = ::saveProgress,
            onEnded = ::onPlaybackEnded,
            onFullscreen = { entering ->
                requestedOrientation = if (entering) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                nativePlayer?.setFullscreenState(entering)
            },
            onOpenCaptions = { panel = Panel.Subtitles },
            onOpenSources = { panel = Panel.Sources },
            onOpenEpisodes = { openEpisodePicker(season) },
            onPlayNext = { nextUp?.let { playEpisode(it.season, it.episode) } },
            onPaused = { paused ->
                if (paused && panel == Panel.None) panel = Panel.Paused
                if (!paused && panel == Panel.Paused) panel = Panel.None
            },
        ).apply { setEpisodesVisible(media == "tv") }
        host.addView(ComposeView(this).apply { setContent { DalmetixTheme { Overlays() } } })
        lifecycleScope.launch {
            details = runCatching { fetchTitleDetails() }.getOrNull()
            imdbId = details?.title?.imdbId.orEmpty()
            seasons = details?.seasons.orEmpty().sortedWith(SeasonNumberComparator())
            details?.title?.let { t ->
                (t.backdropUrl ?: t.posterUrl)?.let { launch(Dispatchers.IO) { prefetchPoster(it) } }
            }
            captionChoice = when (container.preferences.captionSource()) {
                "off" -> CaptionChoice.Off
                "opensubtitles" -> CaptionChoice.Search
                else -> CaptionChoice.Stream
            }
            nativePlayer?.preferCaptions(captionChoice != CaptionChoice.Off)
            start(null)
        }
        // Progress is saved, and the skip-intro pill shown, on a steady tick.
        lifecycleScope.launch {
            while (isActive) {
                delay(PROGRESS_TICK_MS)
                val player = nativePlayer?.takeIf { it.isActive } ?: continue
                saveProgress(player.progress())
                skipIntro = media == "tv" && !ended && player.positionMs() < INTRO_END_MS
            }
        }
    }

    override fun onPause() {
        super.onPause()
        nativePlayer?.pause()
    }

    override fun onDestroy() {
        resolveJob?.cancel()
        nativePlayer?.release()
        nativePlayer = null
        web?.destroy()
        web = null
        posterFrame?.recycle()
        super.onDestroy()
    }

    // Plays the current episode: the offline copy when there is one, else through the server chain,
    // from [first] when given (a picked server, or the one the last episode played from).
    private fun start(first: StreamServer?) {
        resolveJob?.cancel()
        leaveWeb()
        nativePlayer?.release()
        ended = false
        skipIntro = false
        panel = Panel.None
        loading = true
        loadNextUp()
        resolveJob = lifecycleScope.launch {
            startPct = container.preferences.continueTitle(media, tmdbId)
                ?.takeIf { it.season == season && it.episode == episode }?.progress ?: 0f
            progress = startPct
            offlinePath?.let { path ->
                val raw = rawOfflineFile(path) ?: return@launch showRetry("This download can't be found.")
                val source = OfflinePlayable.source(raw)
                playStream(ResolvedStream(url = source.url, localDir = source.folder), "en")
                return@launch
            }
            val saved = savedServerId.ifBlank { container.preferences.streamServer() }
            servers = (listOf(first ?: StreamServers.preferred(saved, imdbId)) + StreamServers.autoChain(imdbId))
                .distinctBy { it.id }
            webTried = false
            tryServers(0)
        }
    }

    // The next server after the one that failed; an offline copy has none.
    private fun advance() {
        if (offlinePath != null) showRetry("This download can't be played.") else tryServers(serverIndex + 1)
    }

    // Harvests the pages of servers from [index] on: the first stream with the wanted audio plays.
    private fun tryServers(index: Int) {
        resolveJob?.cancel()
        nativePlayer?.release()
        loading = true
        resolveJob = lifecycleScope.launch {
            for (i in index until servers.size) {
                val stream = StreamHarvester(this@PlayerActivity).harvest(embedUrl(servers[i])) ?: continue
                val lang = StreamProbe.preferredAudioLang(stream.url)
                val lacksAudio = withContext(Dispatchers.IO) {
                    StreamProbe.lacksRequestedAudio(stream.url, stream.headers, lang)
                }
                if (lacksAudio) continue
                serverIndex = i
                playStream(stream, lang)
                return@launch
            }
            serverIndex = servers.size
            // No page named a stream: the first server's page plays itself, once.
            if (!webTried && servers.isNotEmpty()) playWeb(servers.first()) else showRetry("Couldn't play this title.")
        }
    }

    private fun embedUrl(server: StreamServer): String =
        StreamServers.withDubLang(server.id, server.url(media, tmdbId, imdbId, season, episode), "en")

    private fun playStream(stream: ResolvedStream, lang: String) {
        val player = nativePlayer ?: return
        player.preferAudioLanguage(lang, required = true, distrustSingle = lang != "en")
        player.setNowPlayingTitle(nowPlayingLabel())
        player.play(stream.copy(subtitles = stream.subtitles + streamCaptions.values), startPct)
        rememberInContinue()
        if (captionChoice == CaptionChoice.Search) lifecycleScope.launch { searchSubtitles(captionHint()) }
    }

    private fun onPlaying() {
        loading = false
        if (panel == Panel.Paused) panel = Panel.None
        nativePlayer?.setControllerEnabled(true)
    }

    private fun onPlaybackEnded() {
        if (ended) return
        ended = true
        skipIntro = false
        saveProgress(1f)
        if (nextUp != null) {
            panel = Panel.EndCard
        } else {
            nativePlayer?.prepareRewatch()
            panel = Panel.Rewatch
        }
    }

    private fun rewatch() {
        ended = false
        panel = Panel.None
        if (webPlaying) web?.reload() else nativePlayer?.replayFromStart()
    }

    private fun showRetry(message: String) {
        leaveWeb()
        nativePlayer?.release()
        retryMessage = message
        loading = false
        panel = Panel.Retry
    }

    /** Switches to another episode of this show, online. */
    private fun playEpisode(s: Int, e: Int) {
        season = s
        episode = e
        offlinePath = null
        nextUp = null
        selectedOsFileId = null
        streamCaptions.clear()
        captionFollowEpoch++
        start(servers.getOrNull(serverIndex))
    }

    private fun loadNextUp() {
        if (media != "tv") return
        lifecycleScope.launch {
            nextUp = runCatching { container.repository.nextEpisode(tmdbId, season, episode) }.getOrNull()
            nativePlayer?.setNextEpisodeVisible(nextUp != null)
        }
    }

    private fun rememberInContinue() {
        val title = details?.title ?: return
        lifecycleScope.launch {
            container.preferences.rememberContinue(
                SavedTitle(title.id, title.media, title.name, title.posterUrl, title.year, season = season, episode = episode),
            )
        }
    }

    private fun saveProgress(pct: Float) {
        if (pct <= 0f) return
        progress = pct
        lifecycleScope.launch { container.preferences.updateContinueProgress(media, tmdbId, season, episode, pct) }
    }

    private fun nowPlayingLabel(): String {
        val name = details?.title?.name.orEmpty()
        return if (media == "tv") "$name · ${episodeCode(season, episode)}" else name
    }

    private fun skipIntroNow() {
        skipIntro = false
        if (webPlaying) {
            web?.evaluateJavascript("window.__dalmetixRemote && __dalmetixRemote('seek', ${webPositionSec + INTRO_SKIP_MS / 1000})", null)
        } else {
            nativePlayer?.let { it.seekTo(it.positionMs() + INTRO_SKIP_MS) }
        }
    }

    private fun resumeFromPause() {
        panel = Panel.None
        if (webPlaying) web?.evaluateJavascript("window.__dalmetixRemote && __dalmetixRemote('toggle')", null)
        else nativePlayer?.resume()
    }

    /** Keeps the caption choice for the next playback; [name] is the file an OpenSubtitles pick used. */
    fun rememberCaption(source: String, name: String) {
        captionChoice = when (source) {
            "off" -> CaptionChoice.Off
            "opensubtitles" -> CaptionChoice.Search
            else -> CaptionChoice.Stream
        }
        lifecycleScope.launch { container.preferences.saveCaptionChoice(source, name, captionTitleKey()) }
    }

    private fun captionTitleKey(): String = "$media-$tmdbId"

    // The file name an earlier OpenSubtitles pick for this title used, else the title's name.
    private suspend fun captionHint(): String {
        val prefs = container.preferences
        val hint = if (prefs.captionOsTitleKey() == captionTitleKey()) prefs.captionOsHint() else ""
        return hint.ifBlank { details?.title?.name.orEmpty() }
    }

    private suspend fun searchSubtitles(hint: String) {
        val epoch = ++captionFollowEpoch
        val query = CaptionQuery(details?.title?.name.orEmpty(), imdbId, tmdbId, media, season, episode)
        followOpenSubtitles(epoch, hint, query)
    }

    private fun pickCaption(choice: CaptionChoice) {
        panel = Panel.None
        when (choice) {
            CaptionChoice.Off -> {
                captionFollowEpoch++
                nativePlayer?.setCaptionsOff()
                rememberCaption("off", "")
            }
            CaptionChoice.Stream -> {
                captionFollowEpoch++
                nativePlayer?.useStreamCaptions()
                rememberCaption("stream", "")
            }
            CaptionChoice.Search -> lifecycleScope.launch { searchSubtitles(details?.title?.name.orEmpty()) }
        }
    }

    private fun addStreamCaption(url: String, lang: String) {
        val sub = StreamProbe.caption(Uri.parse(url), lang) ?: return
        streamCaptions[sub.url] = sub
        nativePlayer?.applySubtitles(listOf(sub))
    }

    /** Seasons (when details failed at start) and the viewed season's episodes. */
    suspend fun ensureEpisodeCatalog() {
        if (seasons.isEmpty()) {
            seasons = runCatching { fetchTitleDetails().seasons }.getOrDefault(emptyList())
                .sortedWith(SeasonNumberComparator())
        }
        val viewing = viewingSeason
        if (episodeCatalog[viewing].isNullOrEmpty()) {
            episodeCatalog[viewing] = runCatching { container.repository.episodes(tmdbId, viewing) }
                .getOrDefault(emptyList())
        }
    }

    fun renderEpisodePicker() {
        panel = Panel.Episodes
    }

    private fun openEpisodePicker(viewing: Int) {
        viewingSeason = viewing
        lifecycleScope.launch { renderEpisodePickerWhenReady() }
    }

    private fun downloadEpisode(ep: Episode) {
        val title = details?.title ?: return
        container.offlineDownloads.enqueue(
            media = media,
            titleId = tmdbId,
            season = ep.season,
            episode = ep.number,
            name = title.name,
            posterUrl = title.posterUrl,
            year = title.year,
            imdbId = imdbId,
            serverId = servers.getOrNull(serverIndex)?.id.orEmpty(),
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun playWeb(server: StreamServer) {
        webTried = true
        val view = web ?: WebView(this).also { wv ->
            wv.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                userAgentString = NativeStreamPlayer.DESKTOP_UA
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
            wv.addJavascriptInterface(Bridge(), "Dalmetix")
            wv.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    AdBlock.response(request.url)

                // Without document-start injection the hooks go in as early as the page allows
                // and again once it has loaded; both scripts guard against running twice.
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    view.evaluateJavascript(PlayerJs.FRAME_HOOK, null)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    view.evaluateJavascript(PlayerJs.FRAME_HOOK, null)
                    view.evaluateJavascript(PlayerJs.SCRIPT, null)
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (request.isForMainFrame && !webPlaying) showRetry("Couldn't play this title.")
                }
            }
            host.addView(wv, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            web = wv
        }
        webPlaying = false
        loading = false
        view.visibility = View.VISIBLE
        view.loadUrl(embedUrl(server))
        host.postDelayed(webWatchdog, WEB_WAIT_MS)
    }

    private val webWatchdog = Runnable { if (web?.visibility == View.VISIBLE && !webPlaying) showRetry("Couldn't play this title.") }

    private fun leaveWeb() {
        host.removeCallbacks(webWatchdog)
        webPlaying = false
        web?.apply {
            stopLoading()
            loadUrl("about:blank")
            visibility = View.GONE
        }
    }

    // Captions the page knows of, as HARVEST_CAPTIONS lists them: [{url, lang}].
    private fun harvestWebCaptions() {
        web?.evaluateJavascript(PlayerJs.HARVEST_CAPTIONS) { raw ->
            runCatching {
                // evaluateJavascript hands back the returned string JSON-encoded.
                val list = Json.parseToJsonElement(Json.parseToJsonElement(raw).jsonPrimitive.content).jsonArray
                list.forEach { addStreamCaption(it.jsonObject["url"]!!.jsonPrimitive.content, it.jsonObject["lang"]?.jsonPrimitive?.content.orEmpty()) }
            }
        }
    }

    /** window.Dalmetix: what PlayerJs reports from the page; calls arrive off the main thread. */
    private inner class Bridge {
        @JavascriptInterface fun onStream(url: String) = runOnUiThread {
            // A stream the page found plays natively, when it scores as the harvester would keep it.
            val cleaned = StreamProbe.harvestUrl(url)
            if (web?.visibility != View.VISIBLE || StreamProbe.score(cleaned) < MIN_STREAM_SCORE) return@runOnUiThread
            val referer = web?.url.orEmpty()
            leaveWeb()
            playStream(ResolvedStream(cleaned, headers = mapOf("Referer" to referer)), StreamProbe.preferredAudioLang(cleaned))
        }

        @JavascriptInterface fun onCaption(url: String) = onCaptionLang(url, "")

        @JavascriptInterface fun onCaptionLang(url: String, lang: String) = runOnUiThread { addStreamCaption(url, lang) }

        @JavascriptInterface fun onPlaying() = runOnUiThread {
            host.removeCallbacks(webWatchdog)
            if (!webPlaying) {
                webPlaying = true
                rememberInContinue()
                harvestWebCaptions()
            }
            if (panel == Panel.Paused) panel = Panel.None
        }

        @JavascriptInterface fun onUserPaused() = runOnUiThread { if (panel == Panel.None) panel = Panel.Paused }

        @JavascriptInterface fun onWillPause() = onUserPaused()

        @JavascriptInterface fun onResumePlayback() = runOnUiThread { if (panel == Panel.Paused) panel = Panel.None }

        @JavascriptInterface fun onProgress(pct: Float) = runOnUiThread { if (webPlaying) saveProgress(pct) }

        @JavascriptInterface fun onTimeline(sec: Double, dur: Double) = runOnUiThread {
            webPositionSec = sec
            skipIntro = media == "tv" && !ended && sec * 1000 < INTRO_END_MS
        }

        @JavascriptInterface fun onEnded() = runOnUiThread { onPlaybackEnded() }

        @JavascriptInterface fun onVidfastReady(reason: String) = runOnUiThread { harvestWebCaptions() }
    }

    @Composable
    private fun Overlays() {
        val title = details?.title
        if (loading) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                posterFrame?.let {
                    Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.45f)
                }
                CircularProgressIndicator(color = Accent)
            }
        }
        when (panel) {
            Panel.None -> if (skipIntro && !loading) SkipIntroButton(onSkip = ::skipIntroNow)
            Panel.Paused -> PauseTitleCard(
                title = title?.name.orEmpty(),
                year = title?.year.orEmpty(),
                runtime = details?.runtimeLabel.orEmpty(),
                episodeLabel = if (media == "tv") episodeCode(season, episode) else "",
                overview = episodeCatalog[season]?.firstOrNull { it.number == episode }?.overview
                    ?.ifBlank { null } ?: title?.overview.orEmpty(),
                onResume = ::resumeFromPause,
            )
            Panel.EndCard -> nextUp?.let { next ->
                NextEpisodeEndCard(
                    titleName = next.name,
                    artUrl = next.stillUrl,
                    onBack = ::finish,
                    onPlay = { playEpisode(next.season, next.episode) },
                )
            }
            Panel.Rewatch -> RewatchScreen(title?.name.orEmpty(), onRewatch = ::rewatch, onBack = ::finish)
            Panel.Retry -> PlaybackRetryScreen(retryMessage, onRetry = { start(null) }, onBack = ::finish)
            Panel.Episodes -> {
                val downloads by container.offlineDownloads.items.collectAsState()
                EpisodePickerOverlay(
                    seasons = seasons,
                    episodes = episodeCatalog[viewingSeason].orEmpty(),
                    viewingSeason = viewingSeason,
                    currentSeason = season,
                    currentEpisode = episode,
                    progressOf = { s, e -> if (s == season && e == episode) progress else 0f },
                    downloadOf = { s, e -> downloads.firstOrNull { it.isEpisode(s, e) } },
                    onBack = { panel = Panel.None },
                    onSeason = ::openEpisodePicker,
                    onPlay = { s, e -> playEpisode(s, e) },
                    onDownload = ::downloadEpisode,
                    onRemoveDownload = { ep ->
                        downloads.firstOrNull { it.isEpisode(ep.season, ep.number) }
                            ?.let { container.offlineDownloads.cancel(it.key) }
                    },
                )
            }
            Panel.Sources -> SourcePicker(
                servers = StreamServers.available(imdbId),
                currentId = servers.getOrNull(serverIndex)?.id,
                onPick = { server ->
                    savedServerId = server.id
                    lifecycleScope.launch { container.preferences.saveStreamServer(server.id) }
                    offlinePath = null
                    start(server)
                },
                onClose = { panel = Panel.None },
            )
            Panel.Subtitles -> SubtitlePicker(captionChoice, onPick = ::pickCaption, onClose = { panel = Panel.None })
        }
    }

    private fun OfflineItem.isEpisode(s: Int, e: Int): Boolean =
        media == this@PlayerActivity.media && titleId == tmdbId && season == s && episode == e

    companion object {
        private const val EXTRA_MEDIA = "media"
        private const val EXTRA_ID = "tmdbId"
        private const val EXTRA_SEASON = "season"
        private const val EXTRA_EPISODE = "episode"
        private const val EXTRA_SERVER = "serverId"
        private const val EXTRA_OFFLINE = "offlinePath"
        private const val PROGRESS_TICK_MS = 2_500L
        // With no intro markers, the pill shows over an episode's first three minutes and skips 85 s.
        private const val INTRO_END_MS = 180_000L
        private const val INTRO_SKIP_MS = 85_000L
        // A web page that hasn't started playing by then gets the retry screen.
        private const val WEB_WAIT_MS = 30_000L
        // The score StreamHarvester keeps a candidate at.
        private const val MIN_STREAM_SCORE = 12

        /** Plays a title online; season and episode are null for films. */
        fun intent(context: Context, media: String, tmdbId: Int, season: Int?, episode: Int?, serverId: String?): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_MEDIA, media)
                .putExtra(EXTRA_ID, tmdbId)
                .putExtra(EXTRA_SEASON, season ?: 1)
                .putExtra(EXTRA_EPISODE, episode ?: 1)
                .putExtra(EXTRA_SERVER, serverId.orEmpty())

        /** Plays a download from its stored path. */
        fun offlineIntent(context: Context, item: OfflineItem): Intent =
            intent(context, item.media, item.titleId, item.season, item.episode, item.serverId)
                .putExtra(EXTRA_OFFLINE, item.localPath.orEmpty())
    }
}
