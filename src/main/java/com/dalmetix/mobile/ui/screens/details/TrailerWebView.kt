package com.dalmetix.mobile.ui.screens.details

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * A WebView set up for the YouTube trailer page of [trailerHtml]: JavaScript and DOM storage on,
 * playback allowed without a tap, black behind the page until the video draws.
 */
@SuppressLint("SetJavaScriptEnabled")
fun createTrailerWebView(context: Context): WebView = WebView(context).apply {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.mediaPlaybackRequiresUserGesture = false
    setBackgroundColor(Color.BLACK)
    webChromeClient = WebChromeClient()
}

/**
 * The page embedding the YouTube IFrame player for [youtubeId], loaded with base URL
 * https://www.youtube-nocookie.com/. Muted unless [unmute], playing on load when [autoplay],
 * inline and without related videos.
 *
 * The page defines what the host polls and calls:
 *   - window.__dalmetixYt: the player object.
 *   - window.__dalmetixPlayOk: 1 once the player is ready, 2 or more once it has played.
 *   - window.__dalmetixMute() and window.__dalmetixUnmute(): do nothing until the player is ready.
 */
fun trailerHtml(youtubeId: String, autoplay: Boolean, unmute: Boolean): String = """
    <!DOCTYPE html>
    <html>
    <head>
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <style>
    html, body { margin: 0; padding: 0; width: 100%; height: 100%; background: #000; overflow: hidden; }
    #player { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }
    </style>
    </head>
    <body>
    <div id="player"></div>
    <script>
    window.__dalmetixPlayOk = 0;
    window.__dalmetixMute = function() {
      try { window.__dalmetixYt.mute(); } catch (e) {}
    };
    window.__dalmetixUnmute = function() {
      try { window.__dalmetixYt.unMute(); window.__dalmetixYt.setVolume(100); } catch (e) {}
    };
    function onYouTubeIframeAPIReady() {
      window.__dalmetixYt = new YT.Player('player', {
        width: '100%',
        height: '100%',
        host: 'https://www.youtube-nocookie.com',
        videoId: '$youtubeId',
        playerVars: { autoplay: ${if (autoplay) 1 else 0}, mute: ${if (unmute) 0 else 1}, playsinline: 1, rel: 0 },
        events: {
          onReady: function(e) {
            window.__dalmetixPlayOk += 1;
            if (${autoplay}) e.target.playVideo();
          },
          onStateChange: function(e) {
            if (e.data === YT.PlayerState.PLAYING) window.__dalmetixPlayOk += 1;
          }
        }
      });
    }
    </script>
    <script src="https://www.youtube.com/iframe_api"></script>
    </body>
    </html>
""".trimIndent()
