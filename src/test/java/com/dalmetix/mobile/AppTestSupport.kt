package com.dalmetix.mobile

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.stubs.StubServer
import kotlinx.coroutines.runBlocking

/**
 * The stand-in server for a test class, started before the app of each test is built: call
 * [start] from @BeforeClass, since Robolectric creates the Application before rules run.
 */
object StandIn {
    lateinit var server: StubServer

    fun start() {
        // The addresses are set again on every start: another test class may have cleared them.
        if (!::server.isInitialized) server = StubServer().start()
        System.setProperty("dalmetix.tmdb.url", server.tmdbUrl)
        System.setProperty("dalmetix.tmdb.images", server.imagesUrl)
        System.setProperty("dalmetix.anilist.url", server.aniListUrl)
    }
}

val app: DalmetixApplication get() = ApplicationProvider.getApplicationContext()

val prefs: PreferencesRepository get() = app.appContainer.preferences

/**
 * The preferencesDataStore delegate keeps one DataStore per process, so what one test wrote
 * outlives it: each test starts from an empty store.
 */
fun clearStore() = runBlocking<Unit> {
    @Suppress("UNCHECKED_CAST")
    val store = Class.forName("com.dalmetix.mobile.data.local.PreferencesRepositoryKt")
        .getDeclaredMethod("getDataStore", Context::class.java)
        .apply { isAccessible = true }
        .invoke(null, app) as DataStore<Preferences>
    store.edit { it.clear() }
}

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
