package com.dalmetix.mobile.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class PreferencesRepository(
    private val context: Context,
    private val continueFlow: Flow<List<SavedTitle>>,
    val watchlistListViewFlow: Flow<Boolean>,
) {
    /**
     * Reads one snapshot of the flow and returns null when no entry matches both media and id.
     */
    suspend fun continueTitle(media: String, id: Int): SavedTitle? =
        continueFlow.first().firstOrNull { it.media == media && it.id == id }

    companion object {
        private val KEY_DISMISSED_UPDATE = stringPreferencesKey("update_dismissed_version")
        private val KEY_LAST_UPDATE_CHECK = longPreferencesKey("update_last_check_ms")
    }

    suspend fun dismissedNotificationIds(): Set<String> =
        shelf(normalize(getDataStore(context).data.first())).dismissedNotifications.toSet()

    suspend fun dismissNotification(id: String) {
        getDataStore(context).edit { prefs ->
            val state = normalize(prefs)
            val shelfId = shelfId(state)
            val shelf = state.shelves[shelfId]
            val dismissed = shelf?.dismissedNotifications.orEmpty()
            // An id already present returns without writing, so its position in the list stays the
            // same.
            if (id in dismissed) return@edit
            // Newest id first, duplicates dropped, at most 200 kept.
            val nextShelves = state.shelves + (shelfId to (shelf ?: ProfileShelfDto()).copy(
                dismissedNotifications = (listOf(id) + dismissed).distinct().take(200),
            ))
            persistNormalized(prefs, state.copy(shelves = nextShelves))
        }
    }

    suspend fun setWatchlistListView(list: Boolean) {
        getDataStore(context).edit { prefs ->
            if (normalize(prefs).activeProfileId.isNotBlank()) {
                prefs[WATCHLIST_LIST_VIEW] = list
            } else {
                prefs.remove(WATCHLIST_LIST_VIEW)
                prefs[WATCHLIST_LIST_VIEW_GLOBAL] = list
            }
        }
    }

    suspend fun dismissedUpdateVersion(): String =
        getDataStore(context).data.first()[KEY_DISMISSED_UPDATE].orEmpty()

    suspend fun dismissUpdateVersion(version: String) {
        val v = version.trim()
        // A blank or whitespace-only version is ignored, and any earlier dismissal stays stored.
        if (v.isEmpty()) return
        getDataStore(context).edit { it[KEY_DISMISSED_UPDATE] = v }
    }

    suspend fun clearDismissedUpdateVersion() {
        getDataStore(context).edit { it.remove(KEY_DISMISSED_UPDATE) }
    }

    /**
     * Returns 0 when no check has been recorded.
     */
    suspend fun lastUpdateCheckMs(): Long =
        getDataStore(context).data.first()[KEY_LAST_UPDATE_CHECK] ?: 0L

    suspend fun setLastUpdateCheckMs(ms: Long) {
        getDataStore(context).edit { it[KEY_LAST_UPDATE_CHECK] = ms }
    }

}
