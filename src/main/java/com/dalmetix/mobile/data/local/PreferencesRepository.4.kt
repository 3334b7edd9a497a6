package com.dalmetix.mobile.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.remote.StreamServers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

// This file is an excerpt of PreferencesRepository: it holds the recent-search, saved-title, reminder,
// stream server and caption preference accessors. Members used here but declared elsewhere:
//   KEY_SERVER, KEY_CAPTION_SOURCE, KEY_CAPTION_OS_HINT, KEY_CAPTION_OS_TITLE: Preferences.Key<String>
//   Context.dataStore
//   private fun normalizeCaptionSource(source: String): String
//   private fun shelfId(state: ProfileStore): String
//   fun normalize(prefs: Preferences): ProfileStore
//   private fun persistNormalized(prefs: MutablePreferences, state: ProfileStore)
//   private fun SavedTitle.toDto(): SavedTitleDto
//   private fun toModel(dto: SavedTitleDto): SavedTitle
//   private fun toModel(dto: ProfileDto): WatchProfile
//   class ProfileShelfDto
//   class ProfileStore
//   class SavedTitleDto
class PreferencesRepository(
    private val context: Context,
    private val watchlistFlow: Flow<List<SavedTitle>>,
    private val releaseRemindersFlow: Flow<List<SavedTitle>>,
) {
    suspend fun clearRecentSearches() {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val id = shelfId(state)
            // With no shelf for this profile there is nothing to clear, so nothing is written.
            val existing = state.shelves[id] ?: return@edit
            persistNormalized(prefs, state.copy(
                shelves = state.shelves + (id to existing.copy(recentSearches = emptyList())),
            ))
        }
    }

    suspend fun isSaved(media: String, id: Int): Boolean = watchlistFlow.first().any { it.media == media && it.id == id }

    suspend fun releaseReminders(): List<SavedTitle> = releaseRemindersFlow.first()

    suspend fun isReminded(media: String, id: Int): Boolean = releaseReminders().any { it.media == media && it.id == id }

    // Toggle a movie/series in the release-reminder list. Returns true if now reminded.
    suspend fun toggleReleaseReminder(item: SavedTitle): Boolean {
        // This is set inside the edit block and returned only after the edit has been written, so
        // the result matches what was stored.
        var nowReminded = false
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val id = shelfId(state)
            val current = (state.shelves[id]?.releaseReminders ?: emptyList()).map { toModel(it) }.toMutableList()
            val idx = current.indexOfFirst { it.media == item.media && it.id == item.id }
            // A title is matched on both media and id, so equal ids under different media stay
            // separate. Toggling an existing entry removes it.
            if (idx >= 0) { current.removeAt(idx); nowReminded = false } else { current.add(0, item); nowReminded = true }
            // A profile with no shelf yet gets an empty one, so its first reminder can be stored.
            val existing = state.shelves[id] ?: ProfileShelfDto()
            // New reminders go in at the front, so capping at 40 drops the oldest entries first.
            persistNormalized(prefs, state.copy(
                shelves = state.shelves + (id to existing.copy(releaseReminders = current.take(40).map { it.toDto() })),
            ))
        }
        return nowReminded
    }

    suspend fun streamServer(): String {
        val prefs = context.dataStore.data.first()
        val stored = prefs[KEY_SERVER].orEmpty()
        val normalized = StreamServers.preferred(stored, "").id
        // The stored value is rewritten only when normalizing changes it, so ordinary reads cause
        // no write.
        if (normalized != stored) context.dataStore.edit { it[KEY_SERVER] = normalized }
        return normalized
    }

    suspend fun saveStreamServer(id: String) {
        context.dataStore.edit { it[KEY_SERVER] = StreamServers.preferred(id, "").id }
    }

    // Caption preferences as last read by captionSource().
    @Volatile private var cachedCaptionSource: String = ""
    /**
     * These are empty until captionSource() has run, and are refreshed only by it.
     */
    @Volatile internal var cachedCaptionOsHint: String = ""
    @Volatile internal var cachedCaptionOsTitleKey: String = ""

    suspend fun captionSource(): String {
        val prefs = context.dataStore.data.first()
        cachedCaptionSource = normalizeCaptionSource(prefs[KEY_CAPTION_SOURCE].orEmpty())
        cachedCaptionOsHint = prefs[KEY_CAPTION_OS_HINT].orEmpty()
        cachedCaptionOsTitleKey = prefs[KEY_CAPTION_OS_TITLE].orEmpty()
        return cachedCaptionSource
    }
}
