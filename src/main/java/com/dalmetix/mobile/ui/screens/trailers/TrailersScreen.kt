/*
 * Shows trailers as a vertical feed with one full-screen page per clip. TrailersScreen collects
 * the view model's UI state and sound flag, then shows loading, an error, or the feed. TrailerFeed
 * hosts a VerticalPager with its own scrolling turned off: each page's drag overlay asks it to
 * animate, and each settled page is reported back to the view model. TrailerPage shows a backdrop
 * image and, on the settled page only, mounts a WebView with the YouTube embed. It polls that
 * WebView through JavaScript to learn when it is ready, pushes the mute state to it, and covers it
 * with an image and spinner until then; the WebView is torn down when released or when the page's
 * title changes.
 */
package com.dalmetix.mobile.ui.screens.trailers

import android.webkit.WebView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TrailerClip
import com.dalmetix.mobile.dalmetixApp
import com.dalmetix.mobile.ui.components.ErrorState
import com.dalmetix.mobile.ui.components.HeroActionButtons
import com.dalmetix.mobile.ui.components.LoadingState
import com.dalmetix.mobile.ui.components.ThemeSpinner
import com.dalmetix.mobile.ui.screens.details.createTrailerWebView
import com.dalmetix.mobile.ui.screens.details.trailerHtml
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Loading wins over everything else. The error screen appears only when there is an error and no
 * clips at all, so an error that arrives after clips are loaded still leaves the feed on screen;
 * retry calls the view model's load.
 */
@Composable
fun TrailersScreen(
    onPlay: (Title) -> Unit,
    onMore: (Title) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: TrailersViewModel = viewModel(
        factory = TrailersViewModel.factory(LocalContext.current.dalmetixApp().appContainer.repository),
    ),
) {
    val state by viewModel.uiState.collectAsState()
    val soundOn by viewModel.soundOn.collectAsState()
    when {
        state.isLoading -> LoadingState(modifier)
        state.error != null && state.clips.isEmpty() -> ErrorState(state.error ?: "Error", viewModel::load, modifier)
        else -> TrailerFeed(
            clips = state.clips,
            soundOn = soundOn,
            onSoundOn = viewModel::setSoundOn,
            onPageChanged = viewModel::onPageChanged,
            onPlay = onPlay,
            onMore = onMore,
            modifier = modifier,
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TrailerFeed(
    clips: List<TrailerClip>,
    soundOn: Boolean,
    onSoundOn: (Boolean) -> Unit,
    onPageChanged: (Int) -> Unit,
    onPlay: (Title) -> Unit,
    onMore: (Title) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The page count is at least 1, so the pager still has a page when the list is empty. That
    // page then renders nothing, because getOrNull below returns null for index 0 of an empty
    // list.
    val pagerState = rememberPagerState(pageCount = { clips.size.coerceAtLeast(1) })
    val scope = rememberCoroutineScope()
    // settledPage changes only once a scroll finishes, and distinctUntilChanged drops repeats.
    // Restarting when the clip count changes re-sends the current page once, so the view model
    // hears it again after new clips arrive.
    LaunchedEffect(pagerState, clips.size) {
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { onPageChanged(it) }
    }
    // Neighbouring pages are composed ahead of time but are never active, so they show only
    // images. Keying pages by title id lets state remembered per title follow its clip; a clip
    // without a title id falls back to its index.
    VerticalPager(
        state = pagerState,
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        beyondViewportPageCount = 1,
        userScrollEnabled = false,
        key = { page -> clips.getOrNull(page)?.title?.id ?: page },
    ) { page ->
        val clip = clips.getOrNull(page) ?: return@VerticalPager
        // A page counts as active only once the pager has settled on it, so during an animated
        // swipe no page is active until the scroll ends.
        TrailerPage(
            clip = clip,
            active = page == pagerState.settledPage,
            soundOn = soundOn,
            onSoundOn = onSoundOn,
            onSwipePage = { delta ->
                // The page's drag handler keeps this lambda while clips arrive, so the last page
                // is read from the pager, not from the clips this lambda was made with.
                val target = (pagerState.currentPage + delta).coerceIn(0, pagerState.pageCount - 1)
                if (target != pagerState.currentPage) {
                    // animateScrollToPage suspends, so it is launched from the gesture callback.
                    // For example, with 5 pages and page 4 current, a delta of +1 coerces back to
                    // 4 and nothing is launched.
                    scope.launch { pagerState.animateScrollToPage(target) }
                }
            },
            onPlay = { onPlay(clip.title) },
            onMore = { onMore(clip.title) },
        )
    }
}

@Composable
private fun TrailerPage(
    clip: TrailerClip,
    active: Boolean,
    soundOn: Boolean,
    onSoundOn: (Boolean) -> Unit,
    onSwipePage: (Int) -> Unit,
    onPlay: () -> Unit,
    onMore: () -> Unit,
) {
    // Only letters, digits, underscores and hyphens are kept before the key goes into the
    // thumbnail URL and the player HTML. If nothing remains, no WebView is mounted.
    val youtubeId = clip.youtubeKey.filter { it.isLetterOrDigit() || it == '_' || it == '-' }
    val titleId = clip.title.id
    // Both states are keyed on the title id, so a page slot reused for another title starts with
    // no view and not ready.
    var webView by remember(titleId) { mutableStateOf<WebView?>(null) }
    var ready by remember(titleId) { mutableStateOf(false) }
    // Fallback order is backdrop, then poster, then the YouTube thumbnail built from the filtered
    // key.
    val imageUrl = clip.title.backdropUrl
        ?: clip.title.posterUrl
        ?: "https://i.ytimg.com/vi/$youtubeId/hqdefault.jpg"

    // This runs when the title id changes or the page leaves composition, and releases whichever
    // view is still held in state.
    DisposableEffect(titleId) {
        onDispose {
            webView?.apply {
                stopLoading()
                loadUrl("about:blank")
                destroy()
            }
            webView = null
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AsyncImage(
            model = imageUrl,
            contentDescription = clip.title.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // When this page stops being the settled one, the AndroidView leaves composition and its
        // onRelease tears the WebView down.
        if (active && youtubeId.isNotBlank()) {
            AndroidView(
                factory = { context ->
                    createTrailerWebView(context).apply {
                        // Swallow all touches so the WebView itself never reacts to them.
                        setOnTouchListener { _, _ -> true }
                        // Storing the view in state restarts the effects keyed on webView, so they
                        // target this instance.
                        webView = this
                        // The sound flag is baked into the HTML only when the view is created;
                        // later toggles reach the player through the mute effect below.
                        loadDataWithBaseURL(
                            "https://www.youtube-nocookie.com/",
                            trailerHtml(youtubeId, autoplay = true, unmute = soundOn),
                            "text/html",
                            "utf-8",
                            null,
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { view ->
                    runCatching {
                        // Teardown runs inside runCatching, so a failure here is dropped rather
                        // than thrown. State is cleared only if it still points at this view.
                        view.setOnTouchListener(null)
                        view.stopLoading()
                        view.loadUrl("about:blank")
                        view.destroy()
                    }
                    if (webView === view) webView = null
                },
            )
            // Polls every 400 ms until the effect is cancelled by a new view or by the page going
            // inactive. The callback receives the script's result as a string, so a '1' anywhere
            // in it marks the player ready.
            LaunchedEffect(webView) {
                val view = webView ?: return@LaunchedEffect
                while (true) {
                    delay(400)
                    view.evaluateJavascript(
                        "(function(){try{var p=window.__dalmetixYt;return (p&&window.__dalmetixPlayOk>=2)?1:0;}catch(e){return 0;}})()",
                    ) { result ->
                        if (result.orEmpty().contains('1')) ready = true
                    }
                }
            }
            // Fallback in case the JS readiness poll never reports ready.
            LaunchedEffect(titleId) {
                // After 8 seconds the cover is lifted even if the poll never saw the player reach
                // the state the script checks for.
                delay(8000)
                ready = true
            }
            // Push the current mute state to the player several times.
            LaunchedEffect(webView, soundOn, ready) {
                val view = webView ?: return@LaunchedEffect
                // While muted and not yet ready, nothing is sent. With sound on, unmute is sent at
                // once. Each run sends the call 12 times, 350 ms apart, for about 4.2 seconds.
                if (!ready && !soundOn) return@LaunchedEffect
                repeat(12) {
                    view.evaluateJavascript(
                        if (soundOn) "window.__dalmetixUnmute && window.__dalmetixUnmute()"
                        else "window.__dalmetixMute && window.__dalmetixMute()",
                        null,
                    )
                    delay(350)
                }
            }
        }
        // Until ready, a second copy of the image and a spinner sit above the WebView. Neighbour
        // pages that have never been active stay in this state.
        if (!ready) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            ThemeSpinner(modifier = Modifier.align(Alignment.Center), size = 36.dp)
        }
        // The gradient layer is also the only gesture surface: the WebView swallows touches and
        // pager scrolling is off, so page changes come only from here. pointerInput restarts when
        // the title changes.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.28f),
                        0.42f to Color.Transparent,
                        0.72f to Color.Black.copy(alpha = 0.35f),
                        1f to Color.Black.copy(alpha = 0.88f),
                    ),
                )
                .pointerInput(titleId) {
                    // The drag distance adds up across one gesture and is reset when the drag
                    // ends.
                    var dragTotal = 0f
                    detectVerticalDragGestures(
                        onVerticalDrag = { change, dragAmount ->
                            change.consume()
                            dragTotal += dragAmount
                        },
                        onDragEnd = {
                            when {
                                // The threshold is 72 pixels, and upward drags are negative. For
                                // example, dragging up 100 px gives -100 and moves to the next
                                // page, while a 50 px drag does nothing.
                                dragTotal < -72f -> onSwipePage(1)
                                dragTotal > 72f -> onSwipePage(-1)
                            }
                            dragTotal = 0f
                        },
                    )
                },
        )
        // The sound flag lives in the view model, so toggling it on one page applies to every
        // page.
        IconButton(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(8.dp),
            onClick = { onSoundOn(!soundOn) },
        ) {
            Icon(
                imageVector = if (soundOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                contentDescription = if (soundOn) "Mute" else "Sound",
                tint = Color.White,
            )
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 96.dp),
        ) {
            Text(
                text = clip.title.name,
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank year and a missing or non-positive vote are dropped. For example, year
            // "2021" with a vote of 7.46 gives "2021  •  7.5".
            val meta = listOfNotNull(
                clip.title.year.takeIf { it.isNotBlank() },
                clip.title.voteAverage?.takeIf { it > 0 }?.let { String.format("%.1f", it) },
            ).joinToString("  •  ")
            // When both parts are absent, the meta text and its spacer are left out.
            if (meta.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(meta, color = Color.White.copy(alpha = 0.82f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(14.dp))
            HeroActionButtons(
                playLabel = "Play",
                onPlay = onPlay,
                onMore = onMore,
            )
        }
    }
}
