/*
 * Turns touches on the player view into three behaviours: holding near a side edge plays at double
 * speed until release, a second quick tap near the first seeks ten seconds back or forward, and a
 * lone tap toggles the controller once the double-tap window has passed. onDown arms a delayed
 * hold, onMove disarms it once the finger drifts, and onUp either ends the hold or passes on to
 * the tap logic. All timers run on one main-thread handler and share the tap and seek fields. Two
 * overlay labels are added to the player view to show the seek amount and the hold speed.
 */
package com.dalmetix.mobile.player

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.abs

/**
 * Touch gestures on the [PlayerView]: double-tap side seeking, hold-to-speed
 * on the side regions and fill/fit resize switching.
 */
internal class VideoFillGestures(
    private val playerView: PlayerView,
    private val onSeekBy: (Long) -> Unit,
    private val onHoldSpeed: (Float) -> Unit,
) {
    /**
     * Pixels a finger may drift after touching down before a pending hold is dropped.
     */
    private val touchSlop: Int = ViewConfiguration.get(playerView.context).scaledTouchSlop
    private val handler = Handler(Looper.getMainLooper())
    private var downX = 0f
    private var downY = 0f
    /**
     * True from a down in a side region until the hold starts or the finger moves or lifts.
     */
    private var holdArmed = false
    private var holdingSpeed = false
    /**
     * Uptime of a first tap still waiting for its partner; 0 means none is pending.
     */
    private var lastTapAt = 0L
    private var lastTapX = 0f
    private var lastTapY = 0f
    /**
     * These three fields track repeated double-taps in the same direction within STACK_WINDOW_MS,
     * so the cue can show a running total.
     */
    private var lastSeekAt = 0L
    private var lastRewind = false
    private var stackedMs = 0L

    /**
     * Added without gravity; showCue sets its side and margins on each seek.
     */
    private val cueView = TextView(playerView.context).apply {
        visibility = View.GONE
        alpha = 0f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        setPadding(dp(22), dp(14), dp(22), dp(14))
        background = GradientDrawable().apply {
            setColor(0x99000000.toInt())
            cornerRadius = dp(28).toFloat()
        }
        elevation = dp(4).toFloat()
    }

    private val speedView = TextView(playerView.context).apply {
        visibility = View.GONE
        alpha = 0f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        setPadding(dp(18), dp(10), dp(18), dp(10))
        background = GradientDrawable().apply {
            setColor(0x99000000.toInt())
            cornerRadius = dp(22).toFloat()
        }
        elevation = dp(4).toFloat()
        // The label is a literal and is not derived from HOLD_SPEED.
        text = "2\u00D7"
    }

    /**
     * Fades the label out, then sets GONE so it no longer takes part in layout.
     */
    private val hideCue = Runnable {
        cueView.animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction { cueView.visibility = View.GONE }
            .start()
    }

    /**
     * Runs DOUBLE_TAP_MS after a tap that got no partner; clearing lastTapAt makes the next tap
     * start a fresh pair.
     */
    private val confirmSingleTap = Runnable {
        lastTapAt = 0L
        if (playerView.isControllerFullyVisible) playerView.hideController() else playerView.showController()
    }

    /**
     * The holdArmed check drops a run that was posted but disarmed. Removing confirmSingleTap
     * stops an earlier tap from toggling the controller once fast playback has begun.
     */
    private val startHold = Runnable {
        if (!holdArmed) return@Runnable
        holdArmed = false
        holdingSpeed = true
        handler.removeCallbacks(confirmSingleTap)
        lastTapAt = 0L
        playerView.hideController()
        onHoldSpeed(HOLD_SPEED)
        showSpeedCue()
        Log.i("Dalmetix", "hold speed ${HOLD_SPEED}x")
    }

    /**
     * Both labels are added when the object is built, and playback starts in fit mode.
     */
    init {
        playerView.addView(cueView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        playerView.addView(speedView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        ))
        attach()
        applyFill(filled = false)
    }

    /** Restores the default fit resize mode. */
    fun reset() {
        applyFill(filled = false)
    }

    /** Switches the [PlayerView] resize mode between zoom (fill) and fit. */
    fun setFilled(on: Boolean) {
        applyFill(on)
    }

    /** Stops a pending or active hold-to-speed and restores normal speed. */
    fun cancelHoldSpeed() {
        // Can be called at any point; the speed callback only gets 1f if a hold was active, so
        // cancelling a pending hold leaves the speed alone.
        handler.removeCallbacks(startHold)
        holdArmed = false
        if (!holdingSpeed) return
        holdingSpeed = false
        onHoldSpeed(1f)
        hideSpeedCue()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attach() {
        // Returning true for every event keeps the MOVE and UP events coming after DOWN, and the
        // view's own onTouchEvent does not run.
        playerView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> onDown(event)
                MotionEvent.ACTION_UP -> onUp(event)
                MotionEvent.ACTION_MOVE -> onMove(event)
                MotionEvent.ACTION_CANCEL -> cancelHoldSpeed()
            }
            true
        }
    }

    private fun onDown(event: MotionEvent) {
        downX = event.x; downY = event.y
        holdArmed = canHoldAt(event.x, event.y)
        // Clearing first keeps at most one startHold pending.
        handler.removeCallbacks(startHold)
        if (holdArmed) handler.postDelayed(startHold, HOLD_MS)
    }

    private fun onMove(event: MotionEvent) {
        if (!holdArmed || holdingSpeed) return
        // Movement beyond the slop on either axis cancels the pending hold.
        if (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop) {
            handler.removeCallbacks(startHold)
            holdArmed = false
        }
    }

    private fun onUp(event: MotionEvent) {
        handler.removeCallbacks(startHold)
        holdArmed = false
        // A release that ends a hold is not counted as a tap.
        if (holdingSpeed) {
            cancelHoldSpeed()
            return
        }
        onTapUp(event)
    }

    /**
     * With a width of 1000px a hold is allowed for x < 380 or x > 620, except in the bottom 88dp.
     * Before layout the size is zero, so this returns false.
     */
    private fun canHoldAt(x: Float, y: Float): Boolean {
        val width = playerView.width
        if (width <= 0) return false
        val height = playerView.height
        if (height <= 0 || y > height - dp(88)) return false
        return x < width * SIDE_FRACTION || x > width * (1f - SIDE_FRACTION)
    }

    private fun onTapUp(event: MotionEvent) {
        val nowUptime = SystemClock.uptimeMillis()
        // Example: a first tap at 1000ms and a second at 1300ms, both within 80dp of each other,
        // count as a double-tap; a second tap at 1500ms does not.
        val doubleTap = lastTapAt > 0L &&
            nowUptime - lastTapAt <= DOUBLE_TAP_MS &&
            abs(event.x - lastTapX) <= dp(80) &&
            abs(event.y - lastTapY) <= dp(80)
        if (doubleTap) {
            handler.removeCallbacks(confirmSingleTap)
            lastTapAt = 0L
            // The direction comes from the half of the view that was tapped, not from
            // SIDE_FRACTION, so a double-tap in the middle also seeks.
            val rewind = event.x < playerView.width / 2f
            Log.i("Dalmetix", "double-tap seek ${if (rewind) "rewind" else "forward"} x=${event.x.toInt()}")
            seekSide(rewind)
            return
        }
        // A first tap is stored, and its single-tap action is held back until the window has
        // passed.
        lastTapAt = nowUptime
        lastTapX = event.x
        lastTapY = event.y
        handler.removeCallbacks(confirmSingleTap)
        handler.postDelayed(confirmSingleTap, DOUBLE_TAP_MS)
    }

    private fun seekSide(rewind: Boolean) {
        val nowUptime = SystemClock.uptimeMillis()
        // Three forward double-taps 500ms apart give stackedMs of 10000, 20000, then 30000.
        // onSeekBy still gets 10000 each time, so the seeks add up while the cue shows the total.
        stackedMs = if (rewind == lastRewind && nowUptime - lastSeekAt <= STACK_WINDOW_MS) {
            stackedMs + SEEK_MS
        } else SEEK_MS
        lastRewind = rewind
        lastSeekAt = nowUptime
        onSeekBy(if (rewind) -SEEK_MS else SEEK_MS)
        showCue(rewind, stackedMs)
        playerView.hideController()
    }

    private fun showCue(rewind: Boolean, amountMs: Long) {
        // Integer division truncates, so 30000 gives 30; the rewind text uses a true minus sign.
        val seconds = (amountMs / 1000).toInt()
        cueView.text = if (rewind) "\u2212$seconds" else "+$seconds"
        // The cast depends on init having added the label with FrameLayout params.
        val layout = cueView.layoutParams as FrameLayout.LayoutParams
        layout.gravity = if (rewind) Gravity.CENTER_VERTICAL or Gravity.START else {
            Gravity.CENTER_VERTICAL or Gravity.END
        }
        layout.marginStart = if (rewind) dp(36) else 0
        layout.marginEnd = if (rewind) 0 else dp(36)
        cueView.layoutParams = layout
        // Restarting the hide timer and cancelling any fade keeps the cue fully shown while seeks
        // repeat.
        handler.removeCallbacks(hideCue)
        cueView.animate().cancel()
        cueView.visibility = View.VISIBLE
        cueView.alpha = 1f
        handler.postDelayed(hideCue, CUE_HIDE_MS)
    }

    private fun showSpeedCue() {
        // Cancelling a running fade stops its end action from hiding the label again.
        speedView.animate().cancel()
        speedView.visibility = View.VISIBLE
        speedView.alpha = 1f
    }

    private fun hideSpeedCue() {
        speedView.animate().cancel()
        speedView.animate()
            .alpha(0f)
            .setDuration(140)
            .withEndAction { speedView.visibility = View.GONE }
            .start()
    }

    private fun applyFill(filled: Boolean) {
        playerView.resizeMode = if (filled) {
            // ZOOM crops the video to fill the view, and FIT letterboxes it inside the view.
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else {
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    /**
     * Converts dp to pixels for the current display and truncates toward zero.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        playerView.resources.displayMetrics,
    ).toInt()

    private companion object {
        // All times are in milliseconds.
        const val SEEK_MS = 10_000L
        const val HOLD_MS = 380L
        const val HOLD_SPEED = 2f
        const val SIDE_FRACTION = 0.38f
        const val DOUBLE_TAP_MS = 420L
        const val STACK_WINDOW_MS = 900L
        const val CUE_HIDE_MS = 750L
    }
}
