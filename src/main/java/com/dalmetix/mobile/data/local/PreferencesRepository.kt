package com.dalmetix.mobile.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class PreferencesRepository(
    private val context: Context,
    private val defaultApiKey: String,
) {
    // Synchronous snapshot of the active profile for callers that can't suspend.
    @Volatile
    private var cachedActive: WatchProfile? = null

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Written by suspend writers and read synchronously from other threads.
    @Volatile private var memoryKey: String = defaultApiKey

    @Volatile private var cachedCaptionSource: String = "stream"
    @Volatile private var cachedCaptionOsHint: String = ""
    @Volatile private var cachedCaptionOsTitleKey: String = ""

    /** True when the active profile is a kids profile. */
    fun kidsMode(): Boolean = cachedActive?.isKids == true

    /** Active profile, if any, from the same cache as [kidsMode]. */
    fun activeProfileCached(): WatchProfile? = cachedActive

    // ---- TMDB key --------------------------------------------------------

    val apiKeyFlow: Flow<String> = context.dataStore.data.map { prefs ->
        (prefs[KEY_API].orEmpty()).ifBlank { defaultApiKey }.also { resolved ->
            memoryKey = resolved
        }
    }

    /** Synchronous read for non-suspend callers. */
    fun currentKey(): String = memoryKey.ifBlank { defaultApiKey }

    /**
     * Collecting apiKeyFlow also refreshes memoryKey, so this keeps currentKey() in step with
     * stored data.
     */
    suspend fun apiKey(): String = apiKeyFlow.first()

    /**
     * False only when both the stored key and defaultApiKey are blank.
     */
    suspend fun hasApiKey(): Boolean = apiKey().isNotBlank()

    /**
     * Set before the write so currentKey() returns the new key at once; a blank key still falls
     * back to defaultApiKey there and in apiKeyFlow.
     */
    suspend fun saveApiKey(key: String) {
        memoryKey = key.trim()
        context.dataStore.edit { it[KEY_API] = memoryKey }
    }

    // ---- Profiles --------------------------------------------------------

    val profilesFlow: Flow<List<WatchProfile>> = context.dataStore.data.map { prefs ->
        normalize(prefs).profiles.map { it.toModel() }
    }

    /** Currently-active profile, or null if none selected yet. */
    val activeProfileFlow: Flow<WatchProfile?> = context.dataStore.data.map { prefs ->
        normalize(prefs).activeProfileId
            ?.let { activeId -> normalize(prefs).profiles.firstOrNull { it.id == activeId } }
            ?.toModel()
    }

    // ---- Library ---------------------------------------------------------

    val watchlistFlow: Flow<List<SavedTitle>> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_WATCHLIST].orEmpty()
        // Blank or undecodable JSON yields an empty list instead of failing the flow. This list is
        // stored under a single key, not per profile.
        if (raw.isBlank()) emptyList()
        else runCatching { json.decodeFromString<List<SavedTitleDto>>(raw) }
            .getOrDefault(emptyList())
            .map { it.toModel() }
    }

    val continueFlow: Flow<List<SavedTitle>> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_CONTINUE].orEmpty()
        if (raw.isBlank()) emptyList()
        else runCatching { json.decodeFromString<List<SavedTitleDto>>(raw) }
            .getOrDefault(emptyList())
            .map { it.toModel() }
    }

    /**
     * Per active profile: with no active profile or no shelf for it, this is empty.
     */
    val releaseRemindersFlow: Flow<List<SavedTitle>> = context.dataStore.data.map { prefs ->
        val state = normalize(prefs)
        state.shelves[state.activeProfileId]?.releaseReminders.orEmpty().map { it.toModel() }
    }

    private val recentSearchesFlow: Flow<List<String>> = context.dataStore.data.map { prefs ->
        val state = normalize(prefs)
        state.shelves[state.activeProfileId]?.recentSearches.orEmpty()
    }

    /**
     * Any value other than "list", including an absent one, means false.
     */
    private val watchlistListViewFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_WATCHLIST_VIEW] == "list"
    }

    suspend fun profiles(): List<WatchProfile> = profilesFlow.first()

    suspend fun activeProfile(): WatchProfile? = activeProfileFlow.first()

    suspend fun hasActiveProfile(): Boolean = activeProfile() != null

    suspend fun setActiveProfile(id: String) {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            if (state.profiles.none { it.id == id }) return@edit
            prefs[KEY_ACTIVE_PROFILE] = id
            // Refreshes the synchronous cache from the same normalized state being written; an
            // unknown id returns early above, leaving the stored id and the cache unchanged.
            cachedActive = state.profiles.firstOrNull { it.id == id }?.toModel()
            persistNormalized(prefs, state.copy(activeProfileId = id))
        }
    }

    suspend fun clearActiveProfile() {
        // Cleared before the write starts, so kidsMode() reports false even while the edit is
        // still pending.
        cachedActive = null
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            prefs[KEY_ACTIVE_PROFILE] = ""
            persistNormalized(prefs, state.copy(activeProfileId = ""))
        }
    }

    companion object {
        val PROFILE_COLORS = listOf(
            0xFFE11D48L, 0xFF2563EBL, 0xFF16A34AL, 0xFFD97706L, 0xFF7C3AEDL,
        )
        const val MAX_PROFILES = 4
        const val MAX_RECENT_SEARCHES = 10
        const val MAX_RELEASE_REMINDERS = 40
        /** Single family-wide kids id. */
        const val KIDS_PROFILE_ID = "kids"

        /**
         * These names are the stored keys; renaming one makes existing saved values unreachable.
         */
        private val KEY_API = stringPreferencesKey("tmdb_api_key")
        private val KEY_WATCHLIST = stringPreferencesKey("watchlist")
        private val KEY_CONTINUE = stringPreferencesKey("continue")
        private val KEY_SERVER = stringPreferencesKey("stream_server")
        private val KEY_MIGRATED_DEFAULT_SERVER = booleanPreferencesKey("migrated_default_server")
        private val KEY_PROFILES = stringPreferencesKey("profiles")
        private val KEY_ACTIVE_PROFILE = stringPreferencesKey("active_profile_id")
        private val KEY_SHELVES = stringPreferencesKey("profile_shelves")
        private val KEY_DISMISSED_UPDATE = stringPreferencesKey("dismissed_update_version")
        private val KEY_LAST_UPDATE_CHECK = longPreferencesKey("last_update_check_ms")
        private val KEY_WATCHLIST_VIEW = stringPreferencesKey("watchlist_view")
        private val KEY_CAPTION_SOURCE = stringPreferencesKey("caption_source")
        private val KEY_CAPTION_OS_HINT = stringPreferencesKey("caption_os_hint")
        private val KEY_CAPTION_OS_TITLE = stringPreferencesKey("caption_os_title")
    }
}
