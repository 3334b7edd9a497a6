package com.dalmetix.mobile.player

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import java.util.Formatter
import java.util.Locale

/**
 * Scrub preview above the [PlayerView]'s time bar: while the user drags the time bar, a small
 * frame of the scrubbed position (a TextureView fed by the preview player) and its time are shown
 * above the bar, following the finger; the preview is hidden when the scrub stops.
 *
 * [player] is the current main player and [previewPlayer] opens (or returns) the muted preview
 * player; both are read lazily, so either may be null. Without a preview player only the time is
 * shown.
 */
internal class SeekPreviewOverlay(
    context: Context,
    private val player: () -> ExoPlayer?,
    private val previewPlayer: () -> ExoPlayer?,
) : TimeBar.OnScrubListener {
    private val density = context.resources.displayMetrics.density
    private var playerView: PlayerView? = null
    private var timeBar: View? = null
    // The preview player whose video currently renders into [frame].
    private var bound: ExoPlayer? = null
    private val timeText = StringBuilder()
    private val timeFormat = Formatter(timeText, Locale.getDefault())

    private val frame = TextureView(context)

    private val timeLabel = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setPadding(0, dp(4), 0, 0)
    }

    // The whole preview: frame on top, time below it.
    private val panel: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        setPadding(dp(3), dp(3), dp(3), dp(3))
        background = GradientDrawable().apply {
            setColor(0xCC000000.toInt())
            cornerRadius = dp(6).toFloat()
        }
        elevation = dp(4).toFloat()
        addView(frame, LinearLayout.LayoutParams(dp(FRAME_WIDTH_DP), dp(FRAME_HEIGHT_DP)))
        addView(timeLabel, LinearLayout.LayoutParams(dp(FRAME_WIDTH_DP), LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Listens to the time bar of [view]'s controller and adds the preview panel to [view]. A view
     * without a time bar gets no preview; only the first attach counts.
     */
    fun attach(view: PlayerView) {
        if (playerView != null) return
        val bar = view.findViewById<View>(androidx.media3.ui.R.id.exo_progress) ?: return
        (bar as TimeBar).addListener(this)
        view.addView(
            panel,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START,
            ),
        )
        playerView = view
        timeBar = bar
    }

    /**
     * Opens the preview player ahead of the first scrub, so its first frame comes quickly. Does
     * nothing until a time bar is attached.
     */
    fun warm() {
        if (timeBar == null) return
        bind()
    }

    /** Stops rendering [preview] into the panel and hides the panel; call before releasing it. */
    fun unbind(preview: ExoPlayer?) {
        panel.visibility = View.GONE
        if (preview != null && preview === bound) {
            preview.clearVideoTextureView(frame)
            bound = null
        }
    }

    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        bind()
        panel.visibility = View.VISIBLE
        show(position)
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) {
        show(position)
    }

    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        panel.visibility = View.GONE
    }

    private fun bind() {
        if (bound != null) return
        val preview = previewPlayer() ?: return
        preview.setVideoTextureView(frame)
        bound = preview
    }

    // Seeks the preview to [position], writes its time and centres the panel over that point of
    // the time bar, kept inside the player view and just above the bar.
    private fun show(position: Long) {
        val preview = bound
        frame.visibility = if (preview == null) View.GONE else View.VISIBLE
        preview?.seekTo(position)
        timeLabel.text = Util.getStringForTime(timeText, timeFormat, position)
        val view = playerView ?: return
        val bar = timeBar ?: return
        val duration = player()?.duration ?: C.TIME_UNSET
        val fraction = if (duration > 0L) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
        val viewAt = IntArray(2).also(view::getLocationInWindow)
        val barAt = IntArray(2).also(bar::getLocationInWindow)
        val width = dp(FRAME_WIDTH_DP + 6)
        val centre = barAt[0] - viewAt[0] + bar.width * fraction
        panel.translationX = (centre - width / 2f).coerceIn(0f, (view.width - width).coerceAtLeast(0).toFloat())
        // The panel sits on the view's bottom edge; lift it to just above the bar's top.
        panel.translationY = -(view.height - (barAt[1] - viewAt[1]) + dp(8)).coerceAtLeast(0).toFloat()
    }

    private fun dp(value: Int): Int = (value * density).toInt()

    private companion object {
        const val FRAME_WIDTH_DP = 160
        const val FRAME_HEIGHT_DP = 90
    }
}
