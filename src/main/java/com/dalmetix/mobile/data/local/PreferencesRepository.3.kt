package com.dalmetix.mobile.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PreferencesRepository(private val context: Context) {

    // Recent searches of the active profile's shelf
    val recentSearchesFlow: Flow<List<String>> =
        context.dataStore.data.map { prefs ->
            val store = normalize(prefs)
            // A profile with no shelf yet yields an empty list.
            store.shelves[shelfId(store)]?.recentSearches ?: emptyList()
        }

    suspend fun removeFromWatchlist(item: SavedTitle) {
        context.dataStore.edit { prefs ->
            val store = normalize(prefs)
            val shelf = shelfId(store)
            val current = store.shelves[shelf] ?: ProfileShelfDto()
            val models = current.watchlist.map { it.toModel() }
            val exists = models.any { it.media == item.media && it.id == item.id }
            // A title that is not on the watchlist leaves the store unwritten.
            if (!exists) return@edit
            val updated = current.copy(
                watchlist = models.filterNot { it.media == item.media && it.id == item.id }.map { it.toDto() }
            )
            persistNormalized(prefs, store.copy(shelves = store.shelves + (shelf to updated)))
        }
    }

    suspend fun toggleWatchlist(item: SavedTitle): Boolean {
        // Set inside the edit block; true only when the title was added.
        var isAdded = false
        context.dataStore.edit { prefs ->
            val store = normalize(prefs)
            val shelf = shelfId(store)
            val current = store.shelves[shelf] ?: ProfileShelfDto()
            val list = current.watchlist.map { it.toModel() }.toMutableList()
            val match = list.indexOfFirst { it.media == item.media && it.id == item.id }

            if (match >= 0) {
                list.removeAt(match)
            } else {
                list.add(0, item)
                isAdded = true
            }
            // Capped at 80; new titles go first, so a full list loses its oldest entry.
            val updated = current.copy(
                watchlist = list.take(80).map { it.toDto() }
            )
            persistNormalized(prefs, store.copy(shelves = store.shelves + (shelf to updated)))
        }
        return isAdded
    }

    suspend fun rememberSearch(query: String) {
        // "  star   wars " becomes "star wars"; anything under two characters after this is never
        // saved.
        val normalized = query.trim().replace(Regex("\\s+"), " ")
        if (normalized.length < 2) return

        context.dataStore.edit { prefs ->
            val store = normalize(prefs)
            val shelf = shelfId(store)
            val current = store.shelves[shelf] ?: ProfileShelfDto()
            // Newest first; an earlier entry equal ignoring case is dropped, and only 10 are kept.
            val next = listOf(normalized) + current.recentSearches.filterNot { it.equals(normalized, true) }
            persistNormalized(prefs, store.copy(shelves = store.shelves + (shelf to current.copy(recentSearches = next.take(10)))))
        }
    }

    suspend fun removeRecentSearch(query: String) {
        context.dataStore.edit { prefs ->
            val store = normalize(prefs)
            val shelf = shelfId(store)
            // No shelf for the active profile means nothing is written.
            val current = store.shelves[shelf] ?: return@edit
            val next = current.recentSearches.filterNot { it.equals(query, true) }
            persistNormalized(prefs, store.copy(shelves = store.shelves + (shelf to current.copy(recentSearches = next))))
        }
    }
}
