package com.dalmetix.mobile

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.stubs.ShadowStandInWebView
import com.dalmetix.stubs.StubServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in server for a test class, started before the app of each test is built: call
 * [start] from @BeforeClass, since Robolectric creates the Application before rules run.
 */
object StandIn {
    lateinit var server: StubServer

    fun start() {
        if (!::server.isInitialized) server = StubServer().start()
        // Set on every start: a test class with its own stand-in may have pointed them elsewhere.
        System.setProperty("dalmetix.tmdb.url", server.tmdbUrl)
        System.setProperty("dalmetix.tmdb.images", server.imagesUrl)
        System.setProperty("dalmetix.anilist.url", server.aniListUrl)
        System.setProperty("dalmetix.opensubtitles.url", server.openSubtitlesUrl)
        System.setProperty("dalmetix.opensubtitles.key", server.openSubtitlesKey)
        ShadowStandInWebView.serverBase = server.baseUrl
    }
}

val app: DalmetixApplication get() = ApplicationProvider.getApplicationContext()

val prefs: PreferencesRepository get() = app.appContainer.preferences

/**
 * The preferencesDataStore delegate keeps one DataStore per process, so what one test wrote
 * outlives it: each test starts from an empty store.
 */
fun clearStore(context: Context = app) = runBlocking<Unit> { store(context).edit { it.clear() } }

/**
 * Runs the main looper until the writes a test's last steps asked for are done: DataStore runs a
 * write's change in its caller's context, the main thread for the app's scopes, and a post left
 * there when Robolectric resets the looper after the test is dropped, leaving every later write,
 * the next test's [clearStore] too, waiting for it.
 */
fun settleStore() {
    val flushed = CoroutineScope(Dispatchers.IO).async { store(app).edit {} }
    while (!flushed.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@Suppress("UNCHECKED_CAST")
private fun store(context: Context): DataStore<Preferences> =
    Class.forName("com.dalmetix.mobile.data.local.PreferencesRepositoryKt")
        .getDeclaredMethod("getDataStore", Context::class.java)
        .apply { isAccessible = true }
        .invoke(null, context) as DataStore<Preferences>

/** Starts MainActivity on an empty store after [seed] has written what the test starts from. */
fun launchApp(seed: suspend PreferencesRepository.() -> Unit = {}): ActivityScenario<MainActivity> {
    clearStore()
    runBlocking { prefs.seed() }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** A configured install: the stand-in's key saved and [profileId] active. */
fun launchSignedIn(profileId: String = "default"): ActivityScenario<MainActivity> = launchApp {
    saveApiKey(StandIn.server.apiKey)
    setActiveProfile(profileId)
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Types [query] into the search field and runs the paused main looper past the search's debounce,
 * which waiting alone would let pass only as slowly as frames come.
 */
fun ComposeTestRule.search(query: String) {
    onNode(hasSetTextAction()).performTextReplacement(query)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
}

/** The next start of the app: [scenario]'s activity goes, [change] is written, a new one starts. */
fun restartApp(
    scenario: ActivityScenario<MainActivity>,
    change: suspend PreferencesRepository.() -> Unit = {},
): ActivityScenario<MainActivity> {
    scenario.close()
    runBlocking { prefs.change() }
    return ActivityScenario.launch(MainActivity::class.java)
}
