/*
 * Checks the isTabletDevice extension on Context against Robolectric screen qualifiers, with the
 * line drawn at a smallest width of 600dp. sw600dp counts as a tablet, while sw599dp does not,
 * even though it is taller.
 */
package com.dalmetix.mobile.ui.adaptive

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The rules need no app: a plain Application keeps them apart from the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdaptiveTest {

    /**
     * The context is read fresh on each access, so each test sees the configuration that its own
     * qualifiers set.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    fun smallestWidthOf600dpIsATablet() {
        assertTrue(context.isTabletDevice)
    }

    @Test
    @Config(qualifiers = "sw599dp-w599dp-h900dp")
    fun narrowerDevicesAreNot() {
        assertFalse(context.isTabletDevice)
    }
}
