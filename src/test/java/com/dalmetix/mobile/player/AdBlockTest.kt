/*
 * Checks AdBlock's URL rules under Robolectric, which supplies android.net.Uri. blocked() judges a
 * parsed URI, and response() turns the same judgement into a WebView answer. The cases cover ad
 * hosts and their subdomains, app schemes, ad SDK script paths, and ordinary stream or blank pages
 * that must pass.
 */
package com.dalmetix.mobile.player

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The rules need no app: a plain Application keeps them apart from the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdBlockTest {

    private fun blocked(url: String) = AdBlock.blocked(Uri.parse(url))

    @Test
    fun blocksAdHostsTheirSubdomainsAndAppSchemes() {
        assertTrue(blocked("https://doubleclick.net/x"))
        // Host matching ignores case and takes any subdomain, but a host that only ends in the
        // same letters, as on the next line, is not matched.
        assertTrue(blocked("https://STATS.DoubleClick.net/pixel"))
        assertFalse(blocked("https://notdoubleclick.net/x"))
        assertTrue(blocked("intent://scan#Intent;end"))
        assertTrue(blocked("market://details?id=x"))
        assertTrue(blocked("https://cdn.example.org/js/ima3_debug.js"))
        assertTrue(blocked("https://cdn.example.org/imasdk/loader.js"))
        assertFalse(blocked("https://cdn.example.org/video/master.m3u8"))
        assertFalse(blocked("about:blank"))
    }

    @Test
    fun answersBlockedRequestsWithAnEmptyResponse() {
        assertNotNull(AdBlock.response(Uri.parse("https://doubleclick.net/x")))
        assertNull(AdBlock.response(Uri.parse("https://cdn.example.org/x.m3u8")))
    }
}
