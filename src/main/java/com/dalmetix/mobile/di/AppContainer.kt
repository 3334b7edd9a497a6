package com.dalmetix.mobile.di

import android.content.Context
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.local.ProfileBackdropStore
import com.dalmetix.mobile.data.offline.OfflineDownloadManager
import com.dalmetix.mobile.data.remote.TmdbClient
import com.dalmetix.mobile.data.repository.DalmetixRepository

/**
 * The app's single instances, built once by DalmetixApplication. Every part reads the same
 * preferences, so what one screen saves the others see.
 */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    /** No built-in key: a new install asks for one at Setup. */
    val preferences = PreferencesRepository(appContext, defaultApiKey = "")

    val repository = DalmetixRepository(
        api = TmdbClient.create(apiKey = preferences::currentKey),
        preferences = preferences,
        profileBackdropStore = ProfileBackdropStore(appContext),
    )

    val offlineDownloads = OfflineDownloadManager(appContext, preferences)
}
