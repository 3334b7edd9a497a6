package com.dalmetix.mobile.ui.navigation

import android.app.Application
import android.content.Context
import com.dalmetix.mobile.clearStore
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dalmetix.mobile.data.AppUpdate
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.stubs.StubServer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The About dialog's check as its states move, against the stand-in feed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateFlowTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesRepository(context, "")
    private val stub = StubServer().start()
    private val aboutOpen = mutableStateOf(true)
    private val notice = mutableStateOf<UpdateCheckNotice?>(null)
    private val available = mutableStateOf<AppUpdate.Available?>(null)

    @Before
    fun setUp() = runBlocking<Unit> {
        clearStore(context)
        AppUpdate.init(context)
        System.setProperty("dalmetix.update.url", stub.updateUrl)
    }

    @After
    fun stop() {
        System.clearProperty("dalmetix.update.url")
        stub.close()
    }

    /** Runs the check; the notice reads Checking before the feed answers. */
    private fun check() = runBlocking {
        coroutineScope {
            checkForUpdatesManually(this, aboutOpen, notice, prefs, available)
            assertEquals(UpdateCheckNotice.Checking, notice.value)
        }
    }

    @Test
    fun manualCheckEndsUpToDateFailedOrOffering() {
        stub.updateVersion = "1.0.2"
        check()
        assertEquals(UpdateCheckNotice.UpToDate, notice.value)

        System.setProperty("dalmetix.update.url", "${stub.baseUrl}/update/missing.json")
        check()
        assertEquals(UpdateCheckNotice.Failed, notice.value)
        assertTrue(aboutOpen.value)
        assertNull(available.value)

        System.setProperty("dalmetix.update.url", stub.updateUrl)
        stub.updateVersion = "1.0.3"
        check()
        assertEquals("1.0.3", available.value?.version)
        assertFalse(aboutOpen.value)
        assertNull(notice.value)
    }
}
