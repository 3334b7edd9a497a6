/*
 * Plays one resolved stream at a time in a Media3 ExoPlayer shown through a PlayerView, which it
 * inflates into the host frame. It reports playback, pause, progress, end and errors back through
 * the constructor callbacks. play() tears down any earlier player, builds a media item that
 * carries the sidecar subtitles, and picks a data source for offline folders, local files or HTTP
 * streams. Network streams start muted until evaluateAudio accepts the audio language, and
 * onPlaying needs both accepted audio and a rendered first frame. The caption flags are shared by
 * play, release, the caption setters and enableDefaultTextTrack, which picks a text track
 * automatically until autoEnabledText is set. The controller's custom buttons are rebound whenever
 * tracks change or the controller appears.
 */
package com.dalmetix.mobile.player

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.dalmetix.mobile.R
import com.dalmetix.mobile.data.offline.OfflineFolderDataSource
import java.io.File
import kotlin.math.abs

/**
 * The callbacks that default to an empty lambda are optional; onPlaying, onError, onProgress,
 * onEnded and onFullscreen must be supplied. onError can come from a player error, a
 * RuntimeException thrown while starting, or the twelve-second no-video timeout.
 */
class NativeStreamPlayer(
    context: Context,
    host: FrameLayout,
    private val onPlaying: () -> Unit,
    private val onError: (String) -> Unit,
    private val onMissingAudio: () -> Unit = {},
    private val onProgress: (Float) -> Unit,
    private val onEnded: () -> Unit,
    private val onFullscreen: (Boolean) -> Unit,
    private val onPlayState: (Boolean) -> Unit = {},
    private val onOpenCaptions: () -> Unit = {},
    private val onOpenAudio: () -> Unit = {},
    private val onOpenSources: () -> Unit = {},
    private val onOpenEpisodes: () -> Unit = {},
    private val onPlayNext: () -> Unit = {},
    private val onPaused: (Boolean) -> Unit = {},
) {
    // This is null whenever nothing is playing, so isActive, progress(), positionMs() and the
    // other public getters fall back to false or zero, and most commands do nothing.
    private var player: ExoPlayer? = null
    // This is a fraction of the duration in 0..1. applyPendingStartSeek applies it once, on the
    // first rendered frame, and seekApplied records that it has run.
    private var pendingStartPct: Float = 0f
    private var seekApplied: Boolean = false
    // applySubtitleText keeps this so it can rebuild the media source, and openPreviewPlayer keeps
    // it to build its own source. release() sets it back to null.
    private var currentStream: ResolvedStream? = null
    // This is the only caption flag that survives release(). captionsEnabled is recomputed from it
    // on every play and release.
    private var captionsOffPreferred: Boolean = false
    private var captionsEnabled: Boolean = true
    // When true, enableDefaultTextTrack returns at once, so a caption choice made by hand, or
    // captions turned off, is not overridden by the automatic pick.
    private var autoEnabledText: Boolean = false
    // While true, enableDefaultTextTrack leaves text enabled even if it finds no usable track,
    // because the rebuilt source may not expose the new sidecar yet.
    private var pendingSidecar: Boolean = false
    // C.TIME_UNSET means there is no pending resume. Any other value is a position the STATE_READY
    // handler restores after a source reload.
    private var resumeAfterReloadMs: Long = C.TIME_UNSET
    // Entries are keyed by subtitle URL, except the downloaded SRT, which is keyed by its label so
    // a later download replaces it. Insertion order sets the order of the subtitle configurations.
    private val attachedSubtitles = LinkedHashMap<String, ResolvedSubtitle>()
    private var preferredAudioLang: String = "en"
    private var requirePreferredAudio: Boolean = true
    // When true, a stream with only one audio track cannot confirm the wanted language, as the
    // checks in evaluateAudio show.
    private var distrustSingleAudio: Boolean = false
    private var nowPlayingTitle: String = ""
    // audioGateDone stops evaluateAudio from running again, and audioOk records that the audio
    // passed the check. Both start true for offline playback and false for network streams.
    private var audioGateDone: Boolean = false
    private var audioOk: Boolean = false
    private var sawVideoFrame: Boolean = false
    private var audioVisible: Boolean = false
    private var episodesVisible: Boolean = false
    private var nextEpisodeVisible: Boolean = false
    // This starts as true so that error and timeout callbacks stay silent until the first play().
    // release() sets it before any teardown so that callbacks already posted bail out.
    private var released: Boolean = true
    private var previewPlayer: ExoPlayer? = null
    // The overlay receives lambdas rather than values, so it reads the current main player, and
    // creates the preview player lazily, only when it calls them.
    private val seekPreview = SeekPreviewOverlay(context, { player }, { openPreviewPlayer() })
    private var fillGestures: VideoFillGestures? = null

    val view: PlayerView = run {
        // The context is wrapped in an AppCompat no-action-bar theme, so the layout's theme
        // attributes resolve against that theme whatever the host's theme is.
        val inflater = LayoutInflater.from(
            ContextThemeWrapper(
                context,
                androidx.appcompat.R.style.Theme_AppCompat_NoActionBar,
            ),
        )
        (inflater.inflate(R.layout.native_player_view, host, false) as PlayerView).apply {
            setBackgroundColor(Color.BLACK)
            setShutterBackgroundColor(Color.BLACK)
            useController = true
            controllerShowTimeoutMs = 3200
            controllerAutoShow = true
            // Keeping the content means the last frame stays on screen when view.player is cleared
            // or replaced.
            setKeepContentOnPlayerReset(true)
            setShowSubtitleButton(true)
            setFullscreenButtonClickListener { entering -> onFullscreen(entering) }
            // Each time the controller turns visible, every custom button and the title are bound
            // again from the current visibility flags.
            setControllerVisibilityListener(
                PlayerView.ControllerVisibilityListener { vis ->
                    if (vis == View.VISIBLE) {
                        bindCcButton()
                        bindAudioButton()
                        bindSourceButton()
                        bindEpisodesButton()
                        bindNextEpisodeButton()
                        bindTitle()
                    }
                },
            )
            subtitleView?.run {
                visibility = View.VISIBLE
                setApplyEmbeddedStyles(true)
                // Embedded styles still apply, but the cue's own font sizes are ignored, so the
                // fixed 18sp size set next always wins.
                setApplyEmbeddedFontSizes(false)
                setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setBottomPaddingFraction(0.12f)
                // The style is white text on transparent background and window colours, with a
                // black outline edge and the default typeface.
                setStyle(
                    CaptionStyleCompat(
                        Color.WHITE,
                        Color.TRANSPARENT,
                        Color.TRANSPARENT,
                        CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                        Color.BLACK,
                        null,
                    ),
                )
            }
            // The view stays hidden until play() shows it, and release() hides it again.
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            host.addView(this)
            // The attach call is posted, so it runs after addView and after the view has a chance
            // to lay out.
            post { seekPreview.attach(this@apply) }
        }
    }

    init {
        // Kotlin runs property initialisers and init blocks in the order they appear, so view and
        // seekPreview already exist here. The gestures call back into seekRelative and
        // setHoldSpeed.
        fillGestures = VideoFillGestures(view, ::seekRelative, ::setHoldSpeed)
        bindCcButton()
        bindAudioButton()
        bindSourceButton()
        bindEpisodesButton()
        bindNextEpisodeButton()
        bindTitle()
    }

    // This is true only from the end of play()'s setup until release(). Both
    // onPlayWhenReadyChanged and the STATE_ENDED handling check it.
    private var started = false
    val isActive: Boolean get() = started && player != null
    val isPlaying: Boolean get() = player?.isPlaying == true

    // When disabled, the controller is hidden and stops reacting to touches. play() disables it at
    // startup, so the caller must enable it again.
    fun setControllerEnabled(enabled: Boolean) {
        view.useController = enabled
        if (enabled) view.showController() else view.hideController()
    }

    fun play(stream: ResolvedStream, startPct: Float) {
        // Releasing first drops the old player, the preview player and the pending timeouts. It
        // also empties attachedSubtitles, so the new item starts with only this stream's
        // subtitles.
        release()
        released = false
        fillGestures?.setFilled(shouldFillScreen())
        // When captions are preferred off, auto-selection is marked as done, so
        // enableDefaultTextTrack never turns text on by itself for this play.
        autoEnabledText = captionsOffPreferred
        pendingSidecar = false
        captionsEnabled = !captionsOffPreferred
        // Record for caption re-attach.
        currentStream = stream
        val offline = stream.localDir != null
        // Offline folders are local copies whose audio is trusted, so the audio gate is skipped.
        audioGateDone = offline
        audioOk = offline
        sawVideoFrame = false
        pendingStartPct = startPct
        seekApplied = false
        resumeAfterReloadMs = C.TIME_UNSET
        // Keying by URL collapses duplicate subtitle URLs into a single configuration, with the
        // later entry winning.
        stream.subtitles.forEach { sub -> attachedSubtitles[sub.url] = sub }
        // For offline folders, forceMime is false, so .ts and .mp4 paths get no pinned mime type
        // and the extractors detect the format.
        val media = mediaItem(stream.url, attachedSubtitles.values.toList(), stream.localDir == null)
        val source = mediaSourceFor(stream, media)
        val exo =
            ExoPlayer.Builder(view.context)
                .setSeekBackIncrementMs(SEEK_STEP_MS)
                .setSeekForwardIncrementMs(SEEK_STEP_MS)
                .build()
        Log.i(
            "Dalmetix",
            "native media captions=${attachedSubtitles.size} offline=${stream.localDir != null} ${stream.url}",
        )
        exo.setMediaSource(source)
        exo.playWhenReady = true
        // Network streams stay silent until evaluateAudio accepts the audio and sets the volume to
        // 1. A rejected stream never becomes audible.
        exo.volume = if (offline) 1f else 0f
        // The preferred audio languages are set before prepare(), so the first track selection
        // already leans toward them.
        preferAudio(exo)
        if (captionsEnabled) {
            preferEnglishSubs(exo)
        } else {
            exo.trackSelectionParameters =
                exo.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
        }
        exo.addListener(
            object : Player.Listener {
                override fun onIsPlayingChanged(playing: Boolean) {
                    // onPlaying needs both audio approval and a frame. For example, if playback
                    // starts before the first frame, onRenderedFirstFrame reports it later
                    // instead.
                    if (playing && audioOk && sawVideoFrame) {
                        onPlaying()
                        view.post { onPaused(false) }
                    }
                    onPlayState(playing)
                }

                // The first frame cancels the no-video timeout and performs the one-time start
                // seek. It reports playing only if audio was already accepted.
                override fun onRenderedFirstFrame() {
                    sawVideoFrame = true
                    view.removeCallbacks(videoWait)
                    applyPendingStartSeek()
                    if (audioOk) onPlaying()
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    // Ignored while started is false, which is before play() finishes setup and
                    // after release(). An end-of-item stop, and the stop at the end of the media,
                    // are not reported as a pause.
                    if (!started) return
                    if (playWhenReady) view.post { onPaused(false) }
                    else if (reason != Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM &&
                        exo.playbackState != Player.STATE_ENDED
                    ) {
                        view.post { onPaused(true) }
                    }
                }

                override fun onPlaybackStateChanged(state: Int) {
                    // After a source reload, the player is seeked back only if it landed more than
                    // 800 ms away. For example, resume 60000 and current 60300 means no seek,
                    // while current 0 means seekTo(60000), clamped to the duration.
                    if (state == Player.STATE_READY && resumeAfterReloadMs != C.TIME_UNSET) {
                        val resumeMs = resumeAfterReloadMs
                        resumeAfterReloadMs = C.TIME_UNSET
                        if (exo.duration > 0L && abs(exo.currentPosition - resumeMs) > 800L) {
                            exo.seekTo(resumeMs.coerceIn(0L, exo.duration))
                        }
                    }
                    if (state == Player.STATE_READY) {
                        // The ready state counts as textReady = true, so the strict and lenient
                        // audio checks stop waiting and give a decision.
                        evaluateAudio(exo.currentTracks, textReady = true)
                        logTextTracks(exo.currentTracks)
                        enableDefaultTextTrack(exo)
                        view.post { seekPreview.warm() }
                    }
                    // Ending pauses the player, so it doesn't sit in a play-when-ready state. The
                    // started check suppresses this after release() or before setup has finished.
                    if (state == Player.STATE_ENDED && started) {
                        exo.playWhenReady = false
                        onEnded()
                    }
                    reportProgress(exo)
                }

                // Tracks can arrive before the player is ready. textReady then follows the
                // playback state, so a silent or unknown reading may still wait.
                override fun onTracksChanged(tracks: Tracks) {
                    evaluateAudio(tracks, exo.playbackState == Player.STATE_READY)
                    enableDefaultTextTrack(exo, tracks)
                    bindCcButton()
                    bindAudioButton()
                    bindSourceButton()
                    bindEpisodesButton()
                    bindNextEpisodeButton()
                    bindTitle()
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (released) return
                    // The code name, the message and the cause's class and message are joined with
                    // " · ". distinct() removes an exact repeat, for example when the message
                    // equals the code name.
                    val detail =
                        listOfNotNull(
                                error.errorCodeName,
                                error.message,
                                error.cause?.let { cause ->
                                    cause.javaClass.simpleName + (cause.message?.let { ": $it" } ?: "")
                                },
                            )
                            .distinct()
                            .joinToString(" · ")
                    Log.w("Dalmetix", "native player error: $detail", error)
                    // The error is reported on a later frame, and released is checked again so
                    // that an error racing a release() stays silent.
                    view.post {
                        if (!released) onError(detail.ifBlank { "player error" })
                    }
                }
            },
        )
        player = exo
        view.player = exo
        // The controller stays off while the stream starts. setControllerEnabled(true) turns it
        // back on.
        view.useController = false
        view.hideController()
        view.visibility = View.VISIBLE
        // started is set only once the player is attached. Pause changes and the ended state
        // before this point are therefore ignored by the listener.
        started = true
        bindCcButton()
        bindAudioButton()
        bindSourceButton()
        bindEpisodesButton()
        bindNextEpisodeButton()
        bindTitle()
        try {
            exo.prepare()
            exo.play()
            if (!offline) {
                // Network streams get a delayed audio check and a no-video timeout.
                view.postDelayed(
                    {
                        if (!released && !audioGateDone) {
                            player?.currentTracks?.let { evaluateAudio(it, textReady = true) }
                        }
                    },
                    8000L,
                )
                // Removing the callback first keeps at most one no-video timeout pending. The
                // first rendered frame or release() cancels it.
                view.removeCallbacks(videoWait)
                view.postDelayed(videoWait, 12_000L)
            }
        } catch (e: RuntimeException) {
            Log.w("Dalmetix", "native player start failed: ${e.message}")
            view.post { if (!released) onError(e.message ?: "player start failed") }
        }
    }

    // Merge newly resolved sidecar subtitles in without touching playback.
    fun applySubtitles(subtitles: List<ResolvedSubtitle>) {
        // The merged entries reach the player only when applySubtitleText rebuilds the media item
        // for the current stream. release(), which play() also calls, clears them.
        subtitles.forEach { attachedSubtitles[it.url] = it }
    }

    // The runnable is kept in a field so removeCallbacks can cancel this exact instance.
    private val videoWait =
        Runnable {
            if (!released && !sawVideoFrame && started) {
                Log.w("Dalmetix", "native no video frame")
                onError("no video")
            }
        }

    fun captionsEnabled(): Boolean = captionsEnabled

    // This is true when any attached subtitle is something other than the downloaded OpenSubtitles
    // SRT. It is false when none are attached.
    fun hasStreamCaptions(): Boolean = attachedSubtitles.values.any { it.label != OPEN_SUBTITLES_LABEL }

    fun preferAudioLanguage(
        lang: String,
        required: Boolean = true,
        distrustSingle: Boolean = false,
    ) {
        // A blank language falls back to "en". The new settings take effect at the next play() or
        // the next audio evaluation.
        preferredAudioLang = lang.ifBlank { "en" }
        requirePreferredAudio = required
        distrustSingleAudio = distrustSingle
    }

    // Captions preference for the next play: off also blocks automatic text-track selection.
    fun preferCaptions(on: Boolean) {
        // This only changes the flags. setCaptionsOff and useStreamCaptions also apply the change
        // to a live player.
        captionsOffPreferred = !on
        captionsEnabled = on
        if (!on) autoEnabledText = true
    }

    fun setCaptionsOff() {
        preferCaptions(false)
        val exo = player ?: return
        // Any text override is cleared as well as the type disabled, so no earlier pinned track
        // comes back when text is enabled again.
        exo.trackSelectionParameters =
            exo.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
    }

    fun useStreamCaptions() {
        preferCaptions(true)
        // Clearing autoEnabledText lets enableDefaultTextTrack choose a track again, ranked as in
        // its loop.
        autoEnabledText = false
        val exo = player ?: return
        preferEnglishSubs(exo)
        enableDefaultTextTrack(exo)
    }

    fun applySubtitleText(body: String) {
        // A blank body is ignored. Otherwise the SRT is written to one fixed cache file, so every
        // call overwrites the file from the call before.
        if (body.isBlank()) return
        val srt = vttToSrt(body)
        val file = File(view.context.cacheDir, "dalmetix-os.srt").apply { writeText(srt, Charsets.UTF_8) }
        val uri = Uri.fromFile(file).toString()
        val sub =
            ResolvedSubtitle(
                url = uri,
                language = "en",
                label = OPEN_SUBTITLES_LABEL,
                kind = "srt",
            )
        // The entry is recorded even when nothing is playing, but then the source isn't rebuilt
        // until later.
        attachedSubtitles[OPEN_SUBTITLES_LABEL] = sub
        val exo = player ?: return
        val stream = currentStream ?: return
        // Position and play state are captured before the source is replaced, because
        // setMediaSource resets both.
        val resumePos = exo.currentPosition.coerceAtLeast(0L)
        val wasPlaying = exo.playWhenReady
        // Rebuild the source with the SRT in its media item and resume at the same position.
        preferCaptions(true)
        autoEnabledText = false
        // pendingSidecar keeps text enabled while the reloaded source exposes its tracks.
        // resumeAfterReloadMs lets the ready handler correct the position if it drifts more than
        // 800 ms.
        pendingSidecar = true
        resumeAfterReloadMs = resumePos
        Log.i("Dalmetix", "opensubtitles attach ${file.length()}b ${file.absolutePath}")
        preferEnglishSubs(exo)
        // The start position is passed here as well, so the reload normally begins at the captured
        // point without an extra seek.
        exo.setMediaSource(
            mediaSourceFor(
                stream,
                mediaItem(stream.url, attachedSubtitles.values.toList(), stream.localDir == null),
            ),
            resumePos,
        )
        exo.prepare()
        exo.playWhenReady = wasPlaying
        // Track selection is retried on the next frame against whatever player is current then,
        // which may already show the new text track.
        view.post {
            val current = player ?: return@post
            enableDefaultTextTrack(current)
        }
    }

    fun setFullscreenState(fullscreen: Boolean) {
        view.setFullscreenButtonState(fullscreen)
        // Fullscreen always fills. Otherwise filling follows the device orientation, which is read
        // at call time.
        fillGestures?.setFilled(fullscreen || shouldFillScreen())
    }

    fun setFillScreen(fill: Boolean) {
        fillGestures?.setFilled(fill)
    }

    // This is only true when the current configuration is landscape. Square or undefined
    // orientations count as not landscape.
    private fun shouldFillScreen(): Boolean =
        view.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun hideController() = view.hideController()
    // The target is clamped to 0..duration. For example, position 5000 with delta -10000 gives 0,
    // and position 55000 with delta +10000 in a 60000 ms item gives 60000. An unknown duration
    // leaves only the lower bound.
    internal fun seekRelative(deltaMs: Long) {
        val exo = player ?: return
        val target = (exo.currentPosition.coerceAtLeast(0L) + deltaMs).let { if (it < 0L) 0L else it }
        val duration = exo.duration
        exo.seekTo(if (duration > 0L && target > duration) duration else target)
    }

    fun pause() {
        player?.pause()
    }

    fun resume() {
        player?.play()
    }

    // An unknown or zero duration gives 0. Otherwise position divided by duration is clamped to
    // 0..1, so 30000 of 120000 gives 0.25.
    fun progress(): Float {
        val exo = player ?: return 0f
        val d = exo.duration
        if (d <= 0L) return 0f
        return (exo.currentPosition.toFloat() / d).coerceIn(0f, 1f)
    }

    fun positionMs(): Long = player?.currentPosition?.coerceAtLeast(0L) ?: 0L

    // When the player doesn't know the duration, it reports a negative value (C.TIME_UNSET), which
    // this maps to 0.
    fun durationMs(): Long {
        val exo = player ?: return 0L
        val d = exo.duration
        return if (d <= 0L) 0L else d
    }

    // A known duration clamps the target to 500 ms before the end, so seeking past the end doesn't
    // land on the ended state. For example, duration 120000 and request 200000 give 119500, and a
    // 300 ms item gives 0. The seek also resumes playback.
    fun seekTo(positionMs: Long) {
        val exo = player ?: return
        val dur = exo.duration
        exo.seekTo(
            when {
                dur > 0L -> positionMs.coerceIn(0L, (dur - 500L).coerceAtLeast(0L))
                else -> positionMs.coerceAtLeast(0L)
            },
        )
        exo.playWhenReady = true
        reportProgress(exo)
    }

    // Both the play-when-ready flag and the player are set to paused, which leaves the player at
    // its position for a later replayFromStart.
    fun prepareRewatch() {
        val exo = player ?: return
        exo.playWhenReady = false
        exo.pause()
    }

    // This returns false when no player exists. started is set again, so ended handling and pause
    // reporting resume after a replay.
    fun replayFromStart(): Boolean {
        val exo = player ?: return false
        exo.seekTo(0L)
        exo.playWhenReady = true
        exo.play()
        started = true
        reportProgress(exo)
        return true
    }

    fun release() {
        // Setting released first makes every posted callback, error report and timeout check bail
        // out while the rest of the teardown runs.
        released = true
        audioGateDone = false
        audioOk = false
        sawVideoFrame = false
        view.removeCallbacks(videoWait)
        fillGestures?.cancelHoldSpeed()
        // The overlay is unbound from the preview player before that player is released and
        // forgotten. openPreviewPlayer then builds a fresh one for the next stream.
        seekPreview.unbind(previewPlayer)
        previewPlayer?.release()
        previewPlayer = null
        // The speed is reset before release, which undoes any hold-to-speed left active by the
        // gestures.
        player?.setPlaybackSpeed(1f)
        started = false
        seekApplied = false
        autoEnabledText = false
        pendingSidecar = false
        resumeAfterReloadMs = C.TIME_UNSET
        // Caption state goes back to the stored preference. attachedSubtitles and currentStream
        // are cleared, so nothing carries over to the next play().
        captionsEnabled = !captionsOffPreferred
        attachedSubtitles.clear()
        currentStream = null
        view.player = null
        view.visibility = View.GONE
        // The player is released only after the view has been detached from it and hidden.
        player?.release()
        player = null
    }

    // Lazily creates a muted, low-resolution preview player over the current media item
    // for seek previews.
    internal fun openPreviewPlayer(): ExoPlayer? {
        // The preview player is cached, and it stays null while there is no stream, no main player
        // or no current item. It reuses mediaSourceFor, so it gets the same headers, cookies and
        // signing as the main player.
        previewPlayer?.let { return it }
        val stream = currentStream ?: return null
        val main = player ?: return null
        val item = main.currentMediaItem ?: return null
        val pre =
            ExoPlayer.Builder(view.context)
                // Keyframe seeks are fast enough for scrub previews.
                .setSeekParameters(SeekParameters.CLOSEST_SYNC)
                .build()
        pre.volume = 0f
        // The preview is capped at 426x240 and 700 kbps, with audio and text turned off, so it
        // only decodes small video frames.
        pre.trackSelectionParameters =
            pre.trackSelectionParameters
                .buildUpon()
                .setMaxVideoSize(426, 240)
                .setMaxVideoBitrate(700_000)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        pre.playWhenReady = false
        pre.setMediaSource(mediaSourceFor(stream, item))
        pre.prepare()
        previewPlayer = pre
        return pre
    }

    private fun mediaSourceFor(
        stream: ResolvedStream,
        item: MediaItem,
    ): MediaSource {
        // Local URLs get no headers at all. Remote ones get only the allow-listed stream headers
        // plus WebView cookies.
        val localUrl = isLocalUrl(stream.url)
        val headers =
            LinkedHashMap<String, String>().apply {
                if (!localUrl) {
                    // Names are compared in lowercase against KEPT_HEADERS. Blank names or values
                    // are dropped, and a later header with the same exact name overwrites an
                    // earlier one.
                    stream.headers.forEach { (name, value) ->
                        // Only forward allow-listed request headers.
                        if (name.isNotBlank() && value.isNotBlank() && keepHeader(name)) put(name, value)
                    }
                    // Forward WebView cookies for the stream URL, except to a loopback proxy.
                    val cookie = CookieManager.getInstance().getCookie(stream.url).orEmpty()
                    if (cookie.isNotBlank() && !isLoopback(stream.url)) put("Cookie", cookie)
                }
            }
        // The lookup ignores case, so a forwarded "user-agent" header is found. Without one, the
        // desktop user-agent string is used.
        val userAgent = header(headers, "User-Agent") ?: DESKTOP_UA
        // Offline folder: HLS manifests read through the folder data source, anything else
        // plays as a local progressive file.
        stream.localDir
            ?.let { File(it) }
            ?.takeIf { it.isDirectory }
            ?.let { dir ->
                val isHls = item.localConfiguration?.uri?.lastPathSegment.orEmpty()
                    .lowercase().let { it.endsWith(".m3u8") || it.endsWith(".m3u") }
                // The HLS check reads the last path segment of the item's own URI. Segments are
                // then read from the folder through OfflineFolderDataSource, with chunkless
                // preparation turned off.
                return if (isHls) {
                    HlsMediaSource.Factory(OfflineFolderDataSource.Factory(dir))
                        .setAllowChunklessPreparation(false)
                        .createMediaSource(item)
                } else {
                    ProgressiveMediaSource.Factory(FileDataSource.Factory(), DefaultExtractorsFactory())
                        .createMediaSource(item)
                }
            }
        // Local files and content URLs: the default data source opens both.
        if (localUrl) {
            // A localDir that is missing, or isn't a directory, skips the offline branch and is
            // handled like any other URL from this point on.
            return DefaultMediaSourceFactory(DefaultDataSource.Factory(view.context)).createMediaSource(item)
        }
        // Redirects between http and https are followed, and the filtered headers go on every
        // request this factory opens.
        val http =
            DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers)
        // Wrapping the HTTP factory in DefaultDataSource lets URIs that aren't HTTP, such as file
        // or content URIs found inside a manifest, still open.
        val dataSourceFactory = DefaultDataSource.Factory(view.context, http)
        // For a signed DASH manifest, copy its signed query onto DASH segment requests
        // that carry no Signature of their own.
        val signedDashQuery = signedDashQuery(stream.url)
        // A request is signed when its host contains the listed name or its path contains /dash/,
        // and it has no Signature of its own. Its whole query is replaced, so for example
        // seg1.m4s?x=1 becomes seg1.m4s?<manifest query>, and x=1 is dropped.
        val resolvingFactory: DataSource.Factory =
            signedDashQuery?.let { query ->
                ResolvingDataSource.Factory(dataSourceFactory) { spec ->
                    val host = spec.uri.host.orEmpty().lowercase()
                    val shouldSign =
                        host.contains("hakunaymatata") ||
                            spec.uri.toString().contains("/dash/")
                    if (!shouldSign || !spec.uri.getQueryParameter("Signature").isNullOrBlank()) {
                        return@Factory spec
                    }
                    spec.withUri(spec.uri.buildUpon().encodedQuery(query).build())
                }
            } ?: dataSourceFactory
        return DefaultMediaSourceFactory(resolvingFactory).createMediaSource(item)
    }

    // Build the item with its sidecar subtitles (English or unlabeled ones flagged default)
    // and pin an explicit mime type when the extension is unambiguous.
    private fun mediaItem(url: String, subtitles: List<ResolvedSubtitle>, forceMime: Boolean = true): MediaItem =
        MediaItem.Builder()
            .setUri(mediaUri(url))
            .setSubtitleConfigurations(
                subtitles.map { sub ->
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub.url))
                        .setMimeType(mimeType(sub.kind))
                        .setLanguage(sub.language.ifBlank { "und" })
                        .setLabel(sub.label.ifBlank { sub.language.ifBlank { "Subtitles" } })
                        .setSelectionFlags(if (sub.language == "en" || sub.language.isBlank()) C.SELECTION_FLAG_DEFAULT else 0)
                        .build()
                },
            ).apply {
                // Each subtitle's label falls back to its language and then to "Subtitles", and a
                // blank language becomes "und". HLS and DASH extensions always pin the mime type,
                // .ts/.mp4/.m4v pin it only with forceMime, and any other extension leaves
                // detection to the player.
                val path = mediaUri(url).lastPathSegment?.lowercase().orEmpty()
                when {
                    path.endsWith(".m3u8") || path.endsWith(".m3u") ->
                        setMimeType(MimeTypes.APPLICATION_M3U8)
                    path.endsWith(".mpd") ->
                        setMimeType(MimeTypes.APPLICATION_MPD)
                    forceMime && path.endsWith(".ts") ->
                        setMimeType(MimeTypes.VIDEO_MP2T)
                    forceMime && (path.endsWith(".mp4") || path.endsWith(".m4v")) ->
                        setMimeType(MimeTypes.VIDEO_MP4)
                }
            }.build()

    // The manifest's raw encoded query is returned only when it contains "Signature=" and the URL
    // contains ".mpd", ignoring case in both. Otherwise the result is null, which turns signing
    // off.
    private fun signedDashQuery(url: String): String? {
        val query = Uri.parse(url).encodedQuery.orEmpty()
        return query
            .takeIf { it.contains("Signature=", ignoreCase = true) }
            ?.takeIf { url.contains(".mpd", ignoreCase = true) }
    }

    // File and content schemes are parsed as they are. Any string that exists as a path on disk
    // becomes a file URI, and everything else is parsed as a URL.
    private fun mediaUri(url: String): Uri =
        when {
            url.startsWith("file:", ignoreCase = true) || url.startsWith("content:", ignoreCase = true) ->
                Uri.parse(url)

            // A plain path that exists on disk becomes a file URI.
            File(url).exists() -> Uri.fromFile(File(url))

            else -> Uri.parse(url)
        }

    // This applies the same three tests as mediaUri, so the URLs it counts as local are exactly
    // those mediaUri turns into file or content URIs. The exists() test touches the disk for every
    // URL, remote ones included.
    private fun isLocalUrl(url: String): Boolean =
        url.startsWith("file:", ignoreCase = true) ||
            url.startsWith("content:", ignoreCase = true) ||
            File(url).exists()

    private fun isLoopback(url: String): Boolean {
        val host = Uri.parse(url).host.orEmpty()
        return host == "127.0.0.1" || host.equals("localhost", ignoreCase = true)
    }

    // Each text track is logged as language/label plus its selection state, with "und" and "-"
    // standing in for missing values.
    private fun logTextTracks(tracks: Tracks) {
        val labels =
            tracks.groups
                .filter { it.type == C.TRACK_TYPE_TEXT }
                .flatMap { group ->
                    (0 until group.length).map { idx ->
                        val format = group.getTrackFormat(idx)
                        "${format.language ?: "und"}/${format.label ?: "-"} selected=${group.isTrackSelected(idx)}"
                    }
                }
        Log.i("Dalmetix", "text tracks ${labels.joinToString()}")
    }

    private fun evaluateAudio(tracks: Tracks, textReady: Boolean) {
        // The check runs at most once per play. After any accept or reject, audioGateDone blocks
        // later track changes and the eight-second recheck.
        if (audioGateDone || released) return
        val languages = mutableListOf<String>()
        val labels = mutableListOf<String>()
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (idx in 0 until group.length) {
                val format = group.getTrackFormat(idx)
                languages += format.language.orEmpty()
                labels += format.label.orEmpty()
            }
        }
        // With distrustSingleAudio, a single audio track cannot confirm the wanted language.
        val audioTrackCount = languages.size
        val presence = StreamProbe.audioPresence(preferredAudioLang, languages, labels)
        // This runs before the decision below, so a matching track is pinned even on the paths
        // that end up rejecting the stream.
        val selected = selectPreferredAudio(tracks)
        Log.i(
            "Dalmetix",
            "native audio $presence selected=$selected required=$requirePreferredAudio " +
                "want=$preferredAudioLang ${languages.zip(labels)}",
        )
        // A matching track is accepted at once, unless distrustSingleAudio is set and the stream
        // has at most one audio track; in that case onMissingAudio fires and the volume stays
        // muted.
        if (selected) {
            if (distrustSingleAudio && audioTrackCount <= 1) {
                Log.i(
                    "Dalmetix",
                    "native audio single mux, not trusted for $preferredAudioLang",
                )
                audioGateDone = true
                onMissingAudio()
                return
            }
            audioGateDone = true
            audioOk = true
            player?.volume = 1f
            if (sawVideoFrame) onPlaying()
            return
        }
        // In lenient mode, a non-silent reading accepts the stream at once. A silent reading waits
        // until the ready state and then rejects, so any audio other than confirmed silence
        // passes.
        if (!requirePreferredAudio) {
            // Lenient: only confirmed silence is a rejection.
            if (!textReady && presence == AudioPresence.Silent) return // scan settling
            audioGateDone = true
            if (presence == AudioPresence.Silent) { onMissingAudio(); return }
            audioOk = true
            player?.volume = 1f
            if (sawVideoFrame) onPlaying()
            return
        }
        // Strict: wait for the ready state while the audio still reads silent or unknown.
        if (!textReady && (
                presence == AudioPresence.Silent ||
                    presence == AudioPresence.Unknown
            )
        ) return
        // In strict mode, Missing or Silent rejects. With distrustSingleAudio set, Unknown or a
        // single track also rejects, and the remaining readings unmute the player and accept.
        val reject =
            presence == AudioPresence.Missing ||
                presence == AudioPresence.Silent ||
                (
                    distrustSingleAudio &&
                        (
                            presence == AudioPresence.Unknown ||
                                audioTrackCount <= 1
                        )
                    )
        if (reject) {
            audioGateDone = true
            onMissingAudio()
            return
        }
        audioGateDone = true
        audioOk = true
        player?.volume = 1f
        if (sawVideoFrame) onPlaying()
    }

    // Pins the first audio track matching the preferred language; returns whether one was found.
    private fun selectPreferredAudio(tracks: Tracks): Boolean {
        // Only the first matching track across all groups is pinned. The override replaces earlier
        // audio overrides, and the preferred languages also get the aliases from StreamProbe.
        val exo = player ?: return false
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (idx in 0 until group.length) {
                val format = group.getTrackFormat(idx)
                val match = StreamProbe.languageMatches(preferredAudioLang, format.language.orEmpty(), format.label.orEmpty())
                if (!match) continue

                exo.trackSelectionParameters =
                    exo.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        .setPreferredAudioLanguages(*StreamProbe.audioAliases(preferredAudioLang).toTypedArray())
                        .addOverride(
                            TrackSelectionOverride(
                                group.mediaTrackGroup,
                                idx,
                            ),
                        ).build()
                return true
            }
        }
        return false
    }

    private fun preferAudio(exo: ExoPlayer) {
        // Only the language preference is set here. Unlike selectPreferredAudio, no track is
        // pinned.
        exo.trackSelectionParameters =
            exo.trackSelectionParameters
                .buildUpon()
                .setPreferredAudioLanguages(*StreamProbe.audioAliases(preferredAudioLang).toTypedArray())
                .build()
    }

    private fun preferEnglishSubs(exo: ExoPlayer) {
        // This turns text back on and prefers English. Undetermined tracks are not picked by the
        // selector itself, but enableDefaultTextTrack can still choose them by rank.
        exo.trackSelectionParameters =
            exo.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setPreferredTextLanguage("en")
                .setSelectUndeterminedTextLanguage(false)
                .build()
    }

    // Thumbnail tracks exposed as text tracks are never treated as captions.
    private fun isJunkTextTrack(format: Format): Boolean =
        StreamProbe.isThumbnailTrack(
            format.id.orEmpty(),
            format.label.orEmpty(),
            format.language.orEmpty(),
            format.sampleMimeType.orEmpty(),
        )

    // Select the best caption track once real text tracks appear.
    private fun enableDefaultTextTrack(exo: ExoPlayer, tracks: Tracks = exo.currentTracks) {
        // This does nothing when captions are off or auto-selection has already happened. Once it
        // selects a track, or finds one already selected, it sets autoEnabledText so later track
        // changes leave the choice alone.
        if (!captionsEnabled || autoEnabledText) return
        // A real text track that is already selected is kept.
        val explicitlySelected =
            tracks.groups.any { group ->
                group.type == C.TRACK_TYPE_TEXT &&
                    (0 until group.length).any { idx ->
                        group.isTrackSelected(idx) && !isJunkTextTrack(group.getTrackFormat(idx))
                    }
            }
        // Any supported-or-not text track already selected counts, as long as it isn't a thumbnail
        // track. Its selection is kept, and auto-selection stops.
        if (explicitlySelected) {
            autoEnabledText = true
            return
        }
        // Only a strictly higher rank replaces the current best, so ties keep the first track
        // found. For example, und (2), English (4) and OpenSubtitles (5) pick OpenSubtitles.
        var best: Tracks.Group? = null
        var bestIndex = 0
        var bestRank = -1
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT || group.length == 0) continue
            for (idx in 0 until group.length) {
                // Tracks the device reports as unsupported are skipped, so a group with only
                // unsupported tracks yields no candidate.
                if (!group.isTrackSupported(idx)) continue
                val format = group.getTrackFormat(idx)
                if (isJunkTextTrack(format)) continue
                val language = format.language.orEmpty().lowercase()
                val label = format.label.orEmpty().lowercase()
                // OpenSubtitles sidecar first, then English, then undetermined, then any other language.
                val rank = when {
                    label.contains("opensubtitles") -> 5
                    language.startsWith("en") || label.contains("english") -> 4
                    language.isBlank() || language == "und" -> 2
                    else -> 1
                }
                if (rank > bestRank) {
                    bestRank = rank
                    best = group
                    bestIndex = idx
                }
            }
        }
        val group = best
        if (group == null) {
            if (pendingSidecar) return // still attaching - don't flip to off
            // Disabling text here does not set autoEnabledText, so a later track change can still
            // find a track and turn captions back on.
            runCatching {
                // No usable caption track: turn text off.
                exo.trackSelectionParameters =
                    exo.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
            }
            return
        }
        // A found track ends the wait for the sidecar, and the next empty result may then disable
        // text again.
        pendingSidecar = false
        runCatching {
            // One override replaces any earlier text override. Failures are caught and logged, and
            // in that case autoEnabledText stays false, so the next track change retries.
            exo.trackSelectionParameters =
                exo.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setOverrideForType(
                        TrackSelectionOverride(
                            group.mediaTrackGroup,
                            bestIndex,
                        ),
                    ).build()
            autoEnabledText = true
            val format = group.getTrackFormat(bestIndex)
            val language = format.language ?: "und"
            val label = format.label.orEmpty()
            Log.i("Dalmetix", "enabled text track $language $label")
        }.onFailure { Log.w("Dalmetix", "text track select failed: ${it.message}") }
    }

    // Any kind other than "srt" or "ass", an empty one included, is treated as WebVTT.
    private fun mimeType(kind: String): String =
        when (kind) {
            "srt" -> MimeTypes.APPLICATION_SUBRIP
            "ass" -> MimeTypes.TEXT_SSA
            else -> MimeTypes.TEXT_VTT
        }

    // This runs once per play. A fraction inside 0.02..0.94 seeks to duration times fraction, so
    // 0.5 of 3600000 gives 1800000. Anything outside that range, or an unknown duration, starts
    // from the beginning but still marks the seek as done.
    private fun applyPendingStartSeek() {
        if (seekApplied) return
        val exo = player ?: return
        val pct = pendingStartPct
        if (pct !in 0.02f..0.94f || exo.duration <= 0L) {
            seekApplied = true
            return
        }
        seekApplied = true
        exo.seekTo((exo.duration * pct).toLong())
    }

    private fun reportProgress(exo: ExoPlayer) {
        // No progress is reported before the first frame, or while the duration is unknown, so the
        // first stretch of startup emits nothing.
        if (!sawVideoFrame) return
        val d = exo.duration
        if (d <= 0L) return
        onProgress((exo.currentPosition.toFloat() / d).coerceIn(0f, 1f))
    }

    // Show and wire the captions button on the stock controller.
    private fun bindCcButton() {
        // The stock subtitle button has no visibility flag, so it is always shown whenever it
        // exists in the layout.
        bindControlButton(androidx.media3.ui.R.id.exo_subtitle) { onOpenCaptions() }
    }

    fun setAudioVisible(visible: Boolean) {
        audioVisible = visible
        bindAudioButton()
    }

    fun setNowPlayingTitle(title: String) {
        // The title is trimmed, so a title of only whitespace hides the title view.
        nowPlayingTitle = title.trim()
        bindTitle()
    }

    private fun bindTitle() {
        // The title is display-only. It is never focusable or clickable, so it stays out of
        // controller focus order.
        val titleView = view.findViewById<TextView>(R.id.dalmetix_title) ?: return
        titleView.text = nowPlayingTitle
        titleView.visibility = if (nowPlayingTitle.isBlank()) View.GONE else View.VISIBLE
        titleView.isFocusable = false
        titleView.isClickable = false
    }

    private fun bindAudioButton() {
        // When the flag is off, the button is hidden and no click handler is attached. The
        // episodes and next-episode buttons follow the same pattern.
        val button = view.findViewById<View>(R.id.dalmetix_audio) ?: return
        if (!audioVisible) {
            button.visibility = View.GONE
            return
        }
        bindControlButton(R.id.dalmetix_audio) { onOpenAudio() }
    }

    private fun bindSourceButton() {
        // The sources button has no visibility flag, so it is always shown when present.
        bindControlButton(R.id.dalmetix_source) { onOpenSources() }
    }

    fun setEpisodesVisible(visible: Boolean) {
        episodesVisible = visible
        bindEpisodesButton()
    }

    fun setNextEpisodeVisible(visible: Boolean) {
        nextEpisodeVisible = visible
        bindNextEpisodeButton()
    }

    internal fun setHoldSpeed(speed: Float) {
        val exo = player ?: return
        // Speeding up only has an effect while playing, so start a paused player first.
        if (speed > 1.01f && !exo.isPlaying) exo.play()
        exo.setPlaybackSpeed(speed)
    }

    private fun bindEpisodesButton() {
        val button = view.findViewById<View>(R.id.dalmetix_episodes) ?: return
        if (!episodesVisible) {
            button.visibility = View.GONE
            return
        }
        bindControlButton(R.id.dalmetix_episodes) { onOpenEpisodes() }
    }

    private fun bindNextEpisodeButton() {
        val button = view.findViewById<View>(R.id.dalmetix_next_episode) ?: return
        if (!nextEpisodeVisible) {
            button.visibility = View.GONE
            return
        }
        bindControlButton(R.id.dalmetix_next_episode) { onPlayNext() }
    }

    private fun bindControlButton(
        id: Int,
        onClick: () -> Unit,
    ) {
        // The action runs only after the controller has been hidden. Each bind replaces the
        // earlier click listener, so repeated binds never stack handlers.
        val button = view.findViewById<View>(id) ?: return
        button.visibility = View.VISIBLE
        button.isEnabled = true
        button.isClickable = true
        button.isFocusable = true
        button.alpha = 1f
        button.setOnClickListener {
            // Hide the controller first, then run the action on the next frame.
            view.hideController()
            view.post { onClick() }
        }
        // Re-assert the button's state after the controller's own layout pass.
        view.post {
            button.visibility = View.VISIBLE
            button.isEnabled = true
            button.alpha = 1f
        }
    }

    // Converts WebVTT text to SRT: header, NOTE, STYLE and REGION lines are dropped, cues
    // with text are renumbered, and timings get ',' decimals without a trailing align
    // setting. Non-VTT input, or input with no usable cues, is returned unchanged.
    private fun vttToSrt(raw: String): String {
        // For example, the timing "00:00:01.000 --> 00:00:02.500 align:start" becomes
        // "00:00:01,000 --> 00:00:02,500". Every '.' on the timing line turns into ','.
        if (!raw.trimStart().startsWith("WEBVTT", ignoreCase = true)) return raw
        var n = 0
        return raw
            .replace("\r\n", "\n")
            .split(Regex("\n{2,}"))
            .mapNotNull { block ->
                val lines =
                    block.lines().filter { l ->
                        l.isNotBlank() &&
                            !l.startsWith("WEBVTT", ignoreCase = true) &&
                            !l.startsWith("NOTE", ignoreCase = true) &&
                            !l.startsWith("STYLE", ignoreCase = true) &&
                            !l.startsWith("REGION", ignoreCase = true)
                    }
                // Blocks are split on blank lines. Lines before the first arrow, such as cue
                // identifiers, are dropped, and blocks without an arrow are skipped.
                val arrow = lines.indexOfFirst { "-->" in it }
                if (arrow < 0) return@mapNotNull null
                val timing =
                    lines[arrow]
                        .substringBefore(" align:")
                        .replace('.', ',')
                        .replace(Regex("""\s+-->\s+"""), " --> ")
                val text = lines.drop(arrow + 1).joinToString("\n").trim()
                // n counts only cues that have text, so the SRT numbers run 1, 2, 3… with no gaps.
                // If no cue survives, ifBlank returns the original text.
                if (text.isEmpty()) null else "${++n}\n$timing\n$text\n\n"
            }.joinToString("")
            .ifBlank { raw }
    }

    companion object {
        /**
         * This is sent only when the stream's allow-listed headers carry no User-Agent of their
         * own.
         */
        const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
        private const val OPEN_SUBTITLES_LABEL = "OpenSubtitles"
        private const val SEEK_STEP_MS = 10_000L
        /**
         * Header names are stored in lowercase. keepHeader lowercases the incoming name before the
         * lookup, so matching ignores case.
         */
        private val KEPT_HEADERS = setOf("user-agent", "referer", "origin", "cookie", "authorization")

        private fun keepHeader(name: String): Boolean = name.lowercase() in KEPT_HEADERS

        /**
         * This returns the value of the first entry whose key matches while ignoring case, or null
         * when none matches.
         */
        private fun header(
            headers: Map<String, String>,
            name: String,
        ): String? =
            headers.entries.firstOrNull { (key, _) ->
                key.lowercase() == name.lowercase()
            }?.value
    }
}
