/*
 * Drives a media3 DefaultTimeBar by key presses inside an inflated PlayerView and checks the panel
 * that SeekPreviewOverlay adds. The overlay is attached with two lambdas that return null, so it
 * has no preview player, and its panel is found as the view's last child. The scrub start must
 * show the panel with the scrubbed time. The scrub stop, which the time bar posts with a delay,
 * must hide it again.
 */
package com.dalmetix.mobile.player

import android.app.Activity
import android.app.Application
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.dalmetix.mobile.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SeekPreviewOverlayTest {

    @Test
    fun showsTheScrubbedTimeAboveTheTimeBarUntilTheScrubStops() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.native_player_view, FrameLayout(context), false) as PlayerView
        // Attached to a window, so the time bar's delayed scrub stop runs on the main looper.
        activity.setContentView(view)
        SeekPreviewOverlay(context, { null }, { null }).attach(view)
        // attach() leaves the panel as the PlayerView's last child; this index breaks if another
        // child is added after it.
        val panel = view.getChildAt(view.childCount - 1) as LinearLayout
        val bar = view.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)!!
        // The bar ignores keys while it is disabled, and the duration sets the size of each key
        // step.
        bar.isEnabled = true
        bar.setDuration(60_000L)

        // A key scrub moves by a twentieth of the duration.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(View.VISIBLE, panel.visibility)
        // Two steps of 60 000 / 20 = 3 000 ms each reach 6 000 ms, which shows as 00:06.
        assertEquals("00:06", (panel.getChildAt(1) as TextView).text.toString())
        // Without a preview player only the time shows.
        assertEquals(View.GONE, panel.getChildAt(0).visibility)

        // Two seconds of looper time let the bar's delayed scrub stop fire, and that hides the
        // panel.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(View.GONE, panel.visibility)
    }
}
