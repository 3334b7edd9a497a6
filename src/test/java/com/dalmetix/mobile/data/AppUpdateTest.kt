/*
 * Tests AppUpdate against a local StubServer whose feed URL reaches the code through the
 * dalmetix.update.url system property. It covers manual checks, interval-gated automatic checks,
 * snoozing, failure handling, and downloading a build and handing it to the installer. Each test
 * wipes the shared preferences store, re-inits AppUpdate and then sets the property. Teardown
 * clears the property and closes the server. The feedRequests helper counts the feed requests the
 * stub logged, which is how the tests prove whether a check reached the network at all.
 */
package com.dalmetix.mobile.data

import android.app.Application
import android.content.Context
import com.dalmetix.mobile.clearStore
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.stubs.StubServer
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The update checks and download against the stand-in feed; the manifest's version is 1.0.2. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesRepository(context, "")
    /**
     * JUnit builds a new instance for every test method, so each test starts its own server here
     * and stop() closes it.
     */
    private val stub = StubServer().start()

    // The preferencesDataStore delegate keeps one DataStore per process; each test starts empty.
    @Before
    fun setUp() = runBlocking<Unit> {
        // The store is emptied before AppUpdate.init, so no last-check time or snoozed version
        // from an earlier test carries over.
        clearStore(context)
        AppUpdate.init(context)
        System.setProperty("dalmetix.update.url", stub.updateUrl)
    }

    @After
    fun stop() {
        // The property is cleared so code run by later tests finds no feed configured.
        System.clearProperty("dalmetix.update.url")
        stub.close()
    }

    /**
     * Only feed.json requests are counted, so the APK requests made by the download test don't
     * change the numbers.
     */
    private fun feedRequests() = stub.requests.count { it.endsWith("/feed.json") }

    @Test
    fun manualCheckComparesVersionsPartByPart() = runBlocking {
        stub.updateVersion = "1.0.2"
        // A feed version equal to the installed 1.0.2 gives null, and so does the older 1.0.1
        // below.
        assertNull(AppUpdate.check(prefs))
        stub.updateVersion = "1.0.1"
        assertNull(AppUpdate.check(prefs))
        // Compared as numbers, not text: 1.0.10 is newer than 1.0.2.
        stub.updateVersion = "1.0.10"
        val update = AppUpdate.check(prefs)!!
        assertEquals("1.0.10", update.version)
        // The returned update carries the download URL and notes exactly as the feed gives them.
        assertEquals("${stub.baseUrl}/update/dalmetix-1.0.10.apk", update.url)
        assertEquals("Faster start-up and steadier offline downloads.", update.notes)
    }

    @Test
    fun snoozedVersionIsOfferedOnlyByTheManualCheck() = runBlocking {
        // With no recorded last check the automatic check is due at once, and the stub's default
        // feed offers 1.0.3.
        val update = AppUpdate.checkIfDue(prefs)!!
        assertEquals("1.0.3", update.version)
        AppUpdate.snooze(prefs, update)
        // Resetting the last-check time makes the next checkIfDue due again, so its null can only
        // come from the snooze and not from the interval.
        prefs.setLastUpdateCheckMs(0)
        assertNull(AppUpdate.checkIfDue(prefs))
        // The manual check ignores the snooze and returns an update equal to the snoozed one.
        assertEquals(update, AppUpdate.check(prefs))
        // A newer build than the snoozed one is offered again.
        stub.updateVersion = "1.0.4"
        prefs.setLastUpdateCheckMs(0)
        assertEquals("1.0.4", AppUpdate.checkIfDue(prefs)?.version)
    }

    @Test
    fun automaticCheckRunsOncePerInterval() = runBlocking {
        assertEquals("1.0.3", AppUpdate.checkIfDue(prefs)?.version)
        // A second call inside the interval returns null without asking the feed, which the count
        // of 1 on the next line proves.
        assertNull(AppUpdate.checkIfDue(prefs))
        assertEquals(1, feedRequests())
        // Back-dating the last check by CHECK_INTERVAL_MS plus 1 ms places it just past the
        // interval, so the next call fetches again.
        prefs.setLastUpdateCheckMs(System.currentTimeMillis() - AppUpdate.CHECK_INTERVAL_MS - 1)
        assertEquals("1.0.3", AppUpdate.checkIfDue(prefs)?.version)
        assertEquals(2, feedRequests())
    }

    @Test
    fun checkFailsWithoutAReachableFeed() = runBlocking {
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so connections to it are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("dalmetix.update.url", "http://127.0.0.1:$closedPort/update/feed.json")
        // The manual check surfaces the refused connection as an IOException, while the automatic
        // check swallows it and returns null.
        assertThrows { AppUpdate.check(prefs) }
        assertNull(AppUpdate.checkIfDue(prefs))
        // A failed check isn't recorded, so the next start asks again.
        assertEquals(0L, prefs.lastUpdateCheckMs())
        // No feed configured: the manual check fails, the automatic one asks nobody.
        System.clearProperty("dalmetix.update.url")
        assertThrows { AppUpdate.check(prefs) }
        assertNull(AppUpdate.checkIfDue(prefs))
        // No request reached the stub: the first two checks went to the closed port and the last
        // two had no URL at all.
        assertEquals(0, feedRequests())
    }

    @Test
    fun downloadFetchesTheBuildForTheInstallerAndCanBeCancelled() = runBlocking {
        val update = AppUpdate.check(prefs)!!
        val progress = mutableListOf<Float>()
        // The callback collects every progress fraction, and the last one is 1f once the whole APK
        // has been written.
        val file = AppUpdate.download(update) { progress += it }
        assertArrayEquals(stub.updateApk, file.readBytes())
        assertEquals(1f, progress.last())
        AppUpdate.install(file)
        // Robolectric records activities started from the application, so the installer intent can
        // be read back here.
        val intent = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is exposed as a content URI under the com.dalmetix.mobile.updates authority,
        // ending in the downloaded file's name.
        assertEquals("content://com.dalmetix.mobile.updates/updates/${file.name}", intent.data.toString())

        // The first download is deleted first, so the exists check below can only pass if the
        // cancelled download also leaves no file at that path.
        file.delete()
        // Cancelling from inside the first progress callback makes download end with an
        // IOException.
        assertThrows { AppUpdate.download(update) { AppUpdate.cancelDownload() } }
        assertFalse(File(file.path).exists())
    }

    /**
     * Takes a suspending block, which JUnit's assertThrows cannot run; only an IOException counts
     * as the expected failure, and any other exception propagates and fails the test.
     */
    private suspend fun assertThrows(block: suspend () -> Unit) {
        val failed = try {
            block()
            false
        } catch (e: IOException) {
            true
        }
        assertTrue("expected an IOException", failed)
    }
}
