/*
 * Stores the app's settings and each profile's library in one Jetpack preferences DataStore.
 * Profiles, the active profile id and a map of per-profile shelves are kept as JSON strings. Every
 * edit to them first calls normalize, which decodes the strings into a ProfileStore and adds a
 * default profile, a Kids profile and any missing shelves. It then calls persistNormalized, which
 * writes the whole store back and deletes the legacy watchlist and continue keys. Library
 * operations choose their shelf through shelfId, and volatile fields mirror the active profile,
 * API key and caption choices for callers that cannot suspend.
 */
package com.dalmetix.mobile.data.local

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalmetix.mobile.data.DiceBear
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.WatchProfile
import com.dalmetix.mobile.data.remote.StreamServers
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A delegated extension property, so every read and edit in this class goes through the same
 * DataStore file for this name.
 */
private val Context.dataStore by preferencesDataStore(name = "dalmetix_prefs")

/**
 * defaultApiKey is the fallback whenever the in-memory key is blank, and context is used only to
 * reach the DataStore.
 */
class PreferencesRepository(
    private val context: Context,
    internal val defaultApiKey: String,
) {
    // Synchronous snapshot of the active profile for callers that can't suspend.
    @Volatile
    internal var cachedActive: WatchProfile? = null

    // ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
    // default-valued fields so each stored object is complete.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Written by suspend writers and read synchronously from other threads.
    @Volatile internal var memoryKey: String = defaultApiKey

    // Starts as "stream", the same value normalizeCaptionSource falls back to; captionSource and
    // saveCaptionChoice refresh it.
    @Volatile private var cachedCaptionSource: String = "stream"
    // Empty until captionSource or saveCaptionChoice sets it; it is also the default hint argument
    // of saveCaptionChoice.
    @Volatile internal var cachedCaptionOsHint: String = ""
    @Volatile internal var cachedCaptionOsTitleKey: String = ""

    /** True when the active profile is a kids profile. */
    fun kidsMode(): Boolean = cachedActive?.isKids == true

    /** Active profile, if any, from the same cache as [kidsMode]. */
    fun activeProfileCached(): WatchProfile? = cachedActive

    // ---- TMDB key --------------------------------------------------------

    val apiKeyFlow: Flow<String> = ApiKeyFlow(context.dataStore.data, this)

    /** Synchronous read for non-suspend callers. */
    fun currentKey(): String = memoryKey.ifBlank { defaultApiKey }

    // Suspends only for the first value of apiKeyFlow, so it returns a one-off snapshot rather
    // than observing changes.
    suspend fun apiKey(): String = apiKeyFlow.first()

    suspend fun hasApiKey(): Boolean = apiKey().isNotBlank()

    suspend fun saveApiKey(key: String) {
        // The key is trimmed once, so the in-memory copy and the stored value match exactly.
        val trimmed = key.trim()
        // The memory copy is set before the edit, so currentKey returns the new key at once, even
        // while the DataStore write is still pending.
        memoryKey = trimmed
        context.dataStore.edit { it[KEY_API] = trimmed }
    }

    // ---- Profiles --------------------------------------------------------

    val profilesFlow: Flow<List<WatchProfile>> = ProfilesFlow(context.dataStore.data, this)

    /**
     * Currently-active profile, or null if none selected yet. Each value also refreshes
     * [cachedActive], which kidsMode() reads.
     */
    val activeProfileFlow: Flow<WatchProfile?> = ActiveProfileFlow(context.dataStore.data, this)

    // ---- Library ---------------------------------------------------------

    // Each list below is read from the active profile's shelf (see shelfId).
    val watchlistFlow: Flow<List<SavedTitle>> = WatchlistFlow(context.dataStore.data, this)

    val continueFlow: Flow<List<SavedTitle>> = ContinueWatchingFlow(context.dataStore.data, this)

    val releaseRemindersFlow: Flow<List<SavedTitle>> = ReleaseRemindersFlow(context.dataStore.data, this)

    // Recent searches of the active profile's shelf
    val recentSearchesFlow: Flow<List<String>> = RecentSearchesFlow(context.dataStore.data, this)

    val watchlistListViewFlow: Flow<Boolean> = WatchlistViewFlow(context.dataStore.data)

    suspend fun profiles(): List<WatchProfile> = profilesFlow.first()

    suspend fun activeProfile(): WatchProfile? = activeProfileFlow.first()

    suspend fun hasActiveProfile(): Boolean = activeProfile() != null

    // Switches the active profile; the id must already exist in the normalized profile list.
    suspend fun setActiveProfile(id: String) {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            // Returning from the edit block without changes leaves the stored preferences as they
            // were, so an unknown id is a no-op.
            if (state.profiles.none { it.id == id }) return@edit
            prefs[KEY_ACTIVE_PROFILE] = id
            // The cache is filled from the normalized state inside the edit, so kidsMode reflects
            // the new profile without waiting for a flow emission.
            cachedActive = state.profiles.firstOrNull { it.id == id }?.let(::toModel)
            persistNormalized(prefs, state.copy(activeProfileId = id))
        }
    }

    // The cache is cleared before the edit, so synchronous callers see no active profile at once;
    // an empty stored id makes shelfId fall back to the first profile's shelf.
    suspend fun clearActiveProfile() {
        cachedActive = null
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            prefs[KEY_ACTIVE_PROFILE] = ""
            persistNormalized(prefs, state.copy(activeProfileId = ""))
        }
    }

    // ─── Profiles ───────────────────────────────────────────────────────────
    //
    // Multiple watch profiles on one device, each with its own Watch Shelf.

    /**
     * Create a profile (the name is cut to 24 characters).
     * @return the created profile, or null when the list is full / name blank.
     */
    suspend fun createProfile(
        name: String,
        avatarSeed: String = "",
        avatarStyle: String = "lorelei",
        isKids: Boolean = false,
    ): WatchProfile? {
        val n = name.trim()
        if (n.isBlank()) return null
        // Assigned inside the edit block and returned afterwards; it stays null when the list is
        // already full.
        var created: WatchProfile? = null
        context.dataStore.edit { p ->
            val s = normalize(p)
            // A device holds at most four profiles.
            if (s.profiles.size >= MAX_PROFILES) return@edit
            // A blank seed is replaced by one derived from the trimmed name through
            // DiceBear.defaultSeedFor.
            val seed = avatarSeed.ifBlank { DiceBear.defaultSeedFor(n) }
            val style = avatarStyle.ifBlank { if (isKids) "fun-emoji" else "lorelei" }
            // A Kids profile uses the reserved id "kids".
            val id = if (isKids) "kids" else UUID.randomUUID().toString().take(8)
            // The name is trimmed before it is cut, so "  Sam  " is stored as "Sam".
            val profileName = n.take(24)
            // The entry of PROFILE_COLORS is chosen by the current profile count modulo the list
            // size. With three profiles stored, index 3 is used.
            val color = PROFILE_COLORS[s.profiles.size % PROFILE_COLORS.size]
            val dto = ProfileDto(id, profileName, color, seed, style, isKids)
            val next = s.copy(
                // Kids sort last.
                profiles = withKidsLast(s.profiles + dto),
                shelves = s.shelves + (dto.id to ProfileShelfDto()),
            )
            // Normalized state is written in full, including the unchanged active profile id.
            persistNormalized(p, next)
            created = toModel(dto)
        }
        return created
    }

    /**
     * Update a profile's name and avatar.
     * @return the updated profile, or null when the name is blank / the id is unknown.
     */
    suspend fun updateProfile(
        id: String,
        name: String,
        avatarSeed: String,
        avatarStyle: String = "lorelei",
    ): WatchProfile? {
        val n = name.trim()
        if (n.isBlank()) return null
        var updatedProfile: WatchProfile? = null
        context.dataStore.edit { p ->
            val s = normalize(p)
            // A missing id leaves updatedProfile null, which the caller gets back.
            val i = s.profiles.indexOfFirst { it.id == id }
            if (i < 0) return@edit
            val old = s.profiles[i]
            // A blank style falls back to the Kids or the default style.
            val style = avatarStyle.ifBlank { if (old.isKids) "fun-emoji" else "lorelei" }
            // Kids keeps its fixed display name.
            val newName = if (old.isKids) "Kids" else n.take(24)
            // A blank seed falls back to the default seed for the name.
            val seed = avatarSeed.ifBlank { DiceBear.defaultSeedFor(n) }
            val updated = old.copy(
                name = newName,
                avatarSeed = seed,
                avatarStyle = style,
            )
            // The profile is replaced at the same index, so the Kids-last order is unchanged.
            val profiles = s.profiles.toMutableList()
            profiles[i] = updated
            persistNormalized(p, s.copy(profiles = profiles))
            // Set before the edit block ends, so the return value reflects the stored fields,
            // including the forced "Kids" name.
            updatedProfile = toModel(updated)
            // Keep the cached active profile in step.
            if (s.activeProfileId == id) cachedActive = updatedProfile
        }
        return updatedProfile
    }

    /**
     * Delete a profile and its shelf. The last remaining profile besides Kids cannot be
     * deleted.
     * @return True when the deletion happened.
     */
    suspend fun deleteProfile(id: String): Boolean {
        var removed = false
        context.dataStore.edit { p ->
            val s = normalize(p)
            // Returning from the edit block leaves removed false and the preferences unchanged.
            val target = s.profiles.find { it.id == id } ?: return@edit
            // Kids cannot be deleted.
            if (target.isKids || target.id == "kids") return@edit
            // Keeps at least one profile besides Kids on the device.
            if (s.profiles.count { !it.isKids } <= 1) return@edit
            // The profile's shelf is removed with it. If it was active, activeProfileId becomes
            // empty, so later library calls fall back to the first profile's shelf.
            val next = s.copy(
                profiles = s.profiles.filterNot { it.id == id },
                activeProfileId = if (s.activeProfileId == id) "" else s.activeProfileId,
                shelves = s.shelves - id,
            )
            // The cache is cleared only when no profile remains active. Deleting an inactive
            // profile keeps the cached one.
            if (next.activeProfileId.isBlank()) cachedActive = null
            persistNormalized(p, next)
            removed = true
        }
        // False when the id is unknown, the profile is Kids or it is the last one besides Kids.
        return removed
    }

    suspend fun removeFromWatchlist(item: SavedTitle) {
        context.dataStore.edit { prefs ->
            val store = normalize(prefs)
            // The shelf comes from shelfId, so the edit applies to the active profile, or to the
            // first profile when none is active.
            val shelf = shelfId(store)
            val current = store.shelves[shelf] ?: ProfileShelfDto()
            // Titles are matched by media plus id, so a movie and a series that share a numeric id
            // are separate entries.
            val models = current.watchlist.map { toModel(it) }
            val exists = models.any { it.media == item.media && it.id == item.id }
            // No write happens when the title is not in the watchlist.
            if (!exists) return@edit
            val updated = current.copy(
                watchlist = models.filterNot { it.media == item.media && it.id == item.id }.map { toDto(it) }
            )
            persistNormalized(prefs, store.copy(shelves = store.shelves + (shelf to updated)))
        }
    }

    suspend fun toggleWatchlist(item: SavedTitle): Boolean {
        var isAdded = false
        context.dataStore.edit { prefs ->
            val store = normalize(prefs)
            val shelf = shelfId(store)
            val current = store.shelves[shelf] ?: ProfileShelfDto()
            val list = current.watchlist.map { toModel(it) }.toMutableList()
            val match = list.indexOfFirst { it.media == item.media && it.id == item.id }

            // The same media and id pair toggles, so calling this twice restores the original
            // list, apart from the 80-item cap.
            if (match >= 0) {
                list.removeAt(match)
            } else {
                // New titles go to the front of the list.
                list.add(0, item)
                isAdded = true
            }
            // The list is capped at 80 after an insert, so with 80 saved titles the last, oldest
            // entry is dropped.
            val updated = current.copy(
                watchlist = list.take(80).map { toDto(it) }
            )
            persistNormalized(prefs, store.copy(shelves = store.shelves + (shelf to updated)))
        }
        // True only when the title was added; a removal returns false.
        return isAdded
    }

    suspend fun rememberSearch(query: String) {
        // Runs of whitespace collapse to one space, so "  the   office " becomes "the office".
        val normalized = query.trim().replace(Regex("\\s+"), " ")
        // Empty and single-character queries are not stored.
        if (normalized.length < 2) return

        context.dataStore.edit { prefs ->
            val store = normalize(prefs)
            val shelf = shelfId(store)
            val current = store.shelves[shelf] ?: ProfileShelfDto()
            // The query moves to the front, and earlier copies that differ only in case are
            // dropped, so "The Office" replaces "the office".
            val next = listOf(normalized) + current.recentSearches.filterNot { it.equals(normalized, true) }
            // Capped at MAX_RECENT_SEARCHES (10), so an eleventh distinct search drops the oldest.
            persistNormalized(prefs, store.copy(shelves = store.shelves + (shelf to current.copy(recentSearches = next.take(MAX_RECENT_SEARCHES)))))
        }
    }

    suspend fun removeRecentSearch(query: String) {
        context.dataStore.edit { prefs ->
            val store = normalize(prefs)
            val shelf = shelfId(store)
            // A shelf that does not exist has no searches to remove, so nothing is written.
            val current = store.shelves[shelf] ?: return@edit
            // Matching ignores case, like the de-duplication in rememberSearch.
            val next = current.recentSearches.filterNot { it.equals(query, true) }
            persistNormalized(prefs, store.copy(shelves = store.shelves + (shelf to current.copy(recentSearches = next))))
        }
    }

    suspend fun clearRecentSearches() {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val id = shelfId(state)
            // Nothing is written when the shelf is missing; otherwise only its recent searches are
            // emptied.
            val existing = state.shelves[id] ?: return@edit
            persistNormalized(prefs, state.copy(
                shelves = state.shelves + (id to existing.copy(recentSearches = emptyList())),
            ))
        }
    }

    // Uses one snapshot of watchlistFlow and matches on both media and id.
    suspend fun isSaved(media: String, id: Int): Boolean = watchlistFlow.first().any { it.media == media && it.id == id }

    suspend fun releaseReminders(): List<SavedTitle> = releaseRemindersFlow.first()

    suspend fun isReminded(media: String, id: Int): Boolean = releaseReminders().any { it.media == media && it.id == id }

    // Toggle a movie/series in the release-reminder list. Returns true if now reminded.
    suspend fun toggleReleaseReminder(item: SavedTitle): Boolean {
        var nowReminded = false
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val id = shelfId(state)
            // A missing shelf counts as an empty reminder list.
            val current = (state.shelves[id]?.releaseReminders ?: emptyList()).map { toModel(it) }.toMutableList()
            val idx = current.indexOfFirst { it.media == item.media && it.id == item.id }
            // The toggle works like the watchlist's: an existing entry is removed, a new one goes
            // to the front.
            if (idx >= 0) { current.removeAt(idx); nowReminded = false } else { current.add(0, item); nowReminded = true }
            val existing = state.shelves[id] ?: ProfileShelfDto()
            // Capped at MAX_RELEASE_REMINDERS (40) after the insert, dropping the oldest entries;
            // a missing shelf is created here.
            persistNormalized(prefs, state.copy(
                shelves = state.shelves + (id to existing.copy(releaseReminders = current.take(MAX_RELEASE_REMINDERS).map { toDto(it) })),
            ))
        }
        return nowReminded
    }

    suspend fun streamServer(): String {
        val prefs = context.dataStore.data.first()
        val stored = prefs[KEY_SERVER].orEmpty()
        // The stored string goes through StreamServers.preferred, and the id of the server it
        // returns is the normalized value.
        val normalized = StreamServers.preferred(stored, "").id
        // The value is written back only when it differs from the stored string, so repeated calls
        // cause no further writes.
        if (normalized != stored) context.dataStore.edit { it[KEY_SERVER] = normalized }
        return normalized
    }

    suspend fun saveStreamServer(id: String) {
        // The id goes through the same StreamServers.preferred step as streamServer before it is
        // stored.
        context.dataStore.edit { it.saveStreamServer(StreamServers.preferred(id, "").id) }
    }

    suspend fun captionSource(): String {
        val prefs = context.dataStore.data.first()
        // All three caption caches are refreshed from one snapshot, so the hint and title key
        // always match the stored source.
        cachedCaptionSource = normalizeCaptionSource(prefs[KEY_CAPTION_SOURCE].orEmpty())
        cachedCaptionOsHint = prefs[KEY_CAPTION_OS_HINT].orEmpty()
        cachedCaptionOsTitleKey = prefs[KEY_CAPTION_OS_TITLE].orEmpty()
        return cachedCaptionSource
    }

    suspend fun captionOsHint(): String {
        // Loading the caption source also refreshes the cached OS hint.
        captionSource()
        return cachedCaptionOsHint
    }

    // Uses the same refresh-then-read pattern as captionOsHint.
    suspend fun captionOsTitleKey(): String {
        captionSource()
        return cachedCaptionOsTitleKey
    }

    // The hint and title key default to the current caches, which captionSource loads from the
    // store.
    suspend fun saveCaptionChoice(source: String, hint: String = cachedCaptionOsHint, titleKey: String = cachedCaptionOsTitleKey) {
        // The source is normalized before it is cached, so "OFF" is cached and stored as "off".
        val normalized = normalizeCaptionSource(source)
        cachedCaptionSource = normalized
        // A blank hint or title key keeps the cached value. The source, hint and title key are
        // written to the store together.
        if (hint.isNotBlank()) cachedCaptionOsHint = hint
        if (titleKey.isNotBlank()) cachedCaptionOsTitleKey = titleKey
        context.dataStore.edit { it.saveCaptionChoice(normalized, this) }
    }

    suspend fun rememberContinue(item: SavedTitle) {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val shelf = shelfId(state)
            // Looks up the earlier entry for the same title in the active shelf, regardless of
            // season or episode.
            val existing = state.shelves[shelf]?.continueWatching?.map(::toModel).orEmpty().firstOrNull {
                it.media == item.media && it.id == item.id
            }
            // Keep the earlier progress when the same episode is saved again without progress.
            val entry = when {
                existing == null -> item
                // Example: an existing S1E3 at 0.4 plus a new S1E3 at 0 stores S1E3 at 0.4; a new
                // S1E4 at 0 replaces it with progress 0.
                existing.season == item.season && existing.episode == item.episode -> if (item.progress > 0f) item else if (existing.progress > 0f) item.copy(progress = existing.progress) else item
                else -> item
            }
            // The entry moves to the front, and any older entry for the same media and id is
            // dropped.
            val items = (listOf(entry) + (state.shelves[shelf]?.continueWatching?.map(::toModel).orEmpty().filterNot { it.media == item.media && it.id == item.id }))
            // The list is capped at 20 titles, so the oldest falls off.
            val updated = state.shelves + (shelf to (state.shelves[shelf] ?: ProfileShelfDto()).copy(continueWatching = items.take(20).map(::toDto)))
            persistNormalized(prefs, state.copy(shelves = updated))
        }
    }

    suspend fun updateContinueProgress(media: String, id: Int, season: Int, episode: Int, progress: Float) {
        // Progress is clamped to 0..0.97, so an input of 1.2 is stored as 0.97.
        val normalizedProgress = progress.coerceIn(0f, 0.97f)
        // Values under 0.002, including negative inputs clamped to 0, cause no write.
        if (normalizedProgress < 0.002f) return
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val shelf = shelfId(state)
            val current = state.shelves[shelf]?.continueWatching?.map(::toModel).orEmpty()
            // Only titles already in continue-watching are updated; rememberContinue has to add
            // the title first.
            val existing = current.firstOrNull { it.media == media && it.id == id }
                ?: return@edit

            // Ignore progress that moves backwards by more than a small margin.
            if (normalizedProgress < existing.progress - 0.02f) return@edit

            // Example: with 0.50 stored, 0.47 was rejected above because it is under 0.48, and
            // 0.503 for the same season and episode is skipped here because the change is under
            // 0.005.
            if (abs(existing.progress - normalizedProgress) < 0.005f && existing.season == season && existing.episode == episode) return@edit
            val updatedItem = existing.copy(season = season, episode = episode, progress = normalizedProgress)
            // The updated title moves to the front, and the list keeps the same 20-item cap as
            // rememberContinue.
            val updatedContinue = listOf(updatedItem) + current.filterNot { it.media == media && it.id == id }
            val shelfState = (state.shelves[shelf] ?: ProfileShelfDto()).copy(continueWatching = updatedContinue.take(20).map(::toDto))
            persistNormalized(prefs, state.copy(shelves = state.shelves + (shelf to shelfState)))
        }
    }

    suspend fun continueTitle(media: String, id: Int): SavedTitle? =
        continueFlow.first().firstOrNull { it.media == media && it.id == id }

    // Reads one snapshot through shelf(), so with no active profile it returns the first profile's
    // dismissed ids.
    suspend fun dismissedNotificationIds(): Set<String> =
        shelf(normalize(context.dataStore.data.first())).dismissedNotifications.toSet()

    suspend fun dismissNotification(id: String) {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val shelfId = shelfId(state)
            val shelf = state.shelves[shelfId]
            val dismissed = shelf?.dismissedNotifications.orEmpty()
            // An id that is already dismissed leaves the store untouched.
            if (id in dismissed) return@edit
            // Newest id first, duplicates dropped, at most 200 kept.
            val nextShelves = state.shelves + (shelfId to (shelf ?: ProfileShelfDto()).copy(
                dismissedNotifications = (listOf(id) + dismissed).distinct().take(200),
            ))
            persistNormalized(prefs, state.copy(shelves = nextShelves))
        }
    }

    suspend fun setWatchlistListView(list: Boolean) {
        context.dataStore.edit { it.setWatchlistListView(list) }
    }

    suspend fun dismissedUpdateVersion(): String =
        context.dataStore.data.first()[KEY_DISMISSED_UPDATE].orEmpty()

    suspend fun dismissUpdateVersion(version: String) {
        val v = version.trim()
        // A blank version is ignored after trimming.
        if (v.isEmpty()) return
        context.dataStore.edit { it.dismissUpdateVersion(v) }
    }

    suspend fun clearDismissedUpdateVersion() {
        context.dataStore.edit { it.clearDismissedUpdateVersion() }
    }

    // Returns 0 when no check has been recorded.
    suspend fun lastUpdateCheckMs(): Long =
        context.dataStore.data.first()[KEY_LAST_UPDATE_CHECK] ?: 0L

    suspend fun setLastUpdateCheckMs(ms: Long) {
        context.dataStore.edit { it.setLastUpdateCheckMs(ms) }
    }

    // The decoded view of the three profile keys. shelves maps a profile id to that profile's
    // shelf.
    internal data class ProfileStore(
        val profiles: List<ProfileDto>,
        val activeProfileId: String,
        val shelves: Map<String, ProfileShelfDto>,
    )

    // Each emission is normalized, so readers see a default profile when none is stored and a Kids
    // profile, even before anything has been written.
    private val storeFlow: Flow<ProfileStore> =
        context.dataStore.data.map { prefs -> normalize(prefs) }

    val profiles: Flow<List<WatchProfile>> = storeFlow.map { state ->
        state.profiles.map { toModel(it) }
    }

    val activeProfileId: Flow<String> = storeFlow.map { it.activeProfileId }

    // Null when activeProfileId is blank or matches no profile.
    val activeProfile: Flow<WatchProfile?> = storeFlow.map { state ->
        state.profiles.firstOrNull { it.id == state.activeProfileId }?.let(::toModel)
    }

    // Writes the normalized store back, which folds the legacy lists into a default shelf when no
    // profiles were stored and removes the legacy keys. It then seeds cachedActive.
    suspend fun warm() {
        context.dataStore.edit { prefs ->
            val normalized = normalize(prefs)
            persistNormalized(prefs, normalized)
            val active = normalized.profiles.firstOrNull { it.id == normalized.activeProfileId }
            cachedActive = active?.let(::toModel)
        }
    }

    fun activeProfileOrNull(): WatchProfile? = cachedActive

    suspend fun activeProfileNow(): WatchProfile? = activeProfile.first()

    // Returns "default" when no profile is active.
    suspend fun activeProfileId(): String =
        activeProfileNow()?.id ?: "default"

    suspend fun addProfile(
        name: String,
        avatarSeed: String? = null,
        avatarStyle: String = "lorelei",
        isKids: Boolean = false,
    ) {
        val clean = name.trim()
        if (clean.isBlank()) return
        // The id is the lowercase name with runs of characters outside a-z and 0-9 removed, plus
        // six UUID characters. For example, "Mia B." becomes "miab-" followed by those six
        // characters.
        val id = "${clean.lowercase().replace(Regex("[^a-z0-9]+"), "")}-${UUID.randomUUID().toString().take(6)}"
        // A null or blank seed is replaced by the DiceBear default seed for the trimmed name.
        val seed = avatarSeed?.takeIf { it.isNotBlank() } ?: DiceBear.defaultSeedFor(clean)
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            // A kids profile shifts the index by one: with two profiles stored, a kids profile
            // takes index 3 and any other takes index 2.
            val color = PROFILE_COLORS[(state.profiles.size + if (isKids) 1 else 0) % PROFILE_COLORS.size]
            val next = state.profiles + ProfileDto(
                id = id,
                name = clean,
                color = color,
                avatarSeed = seed,
                avatarStyle = if (isKids) "fun-emoji" else avatarStyle,
                isKids = isKids,
            )
            val sorted = withKidsLast(next)
            prefs[KEY_PROFILES] = json.encodeToString(sorted)
            val nextShelves = state.shelves + (id to ProfileShelfDto())
            // A new kids profile does not become active; any other new profile does.
            val nextActive = if (isKids) state.activeProfileId else id
            prefs[KEY_ACTIVE_PROFILE] = nextActive
            persistNormalized(prefs, ProfileStore(sorted, nextActive, nextShelves))
        }
    }

    // A missing shelf returns a fresh empty one without storing it.
    internal fun shelf(state: ProfileStore): ProfileShelfDto {
        return state.shelves[shelfId(state)] ?: ProfileShelfDto()
    }

    // Case-insensitive: "OFF" becomes "off", and any other value maps to "stream".
    private fun normalizeCaptionSource(source: String): String =
        when (source.lowercase()) {
            "off", "opensubtitles" -> source.lowercase()
            else -> "stream"
        }

    // The active id is used only when a shelf exists for it. Otherwise the first profile's id is
    // used, and "default" only for an empty list, which normalize never returns.
    private fun shelfId(state: ProfileStore): String =
        if (state.activeProfileId.isNotBlank() && state.shelves.containsKey(state.activeProfileId)) state.activeProfileId
        else state.profiles.firstOrNull()?.id ?: "default"

    // Builds a ProfileStore from the preferences without writing anything; callers inside an edit
    // block persist it with persistNormalized.
    internal fun normalize(prefs: Preferences): ProfileStore {
        var profiles = decodeProfiles(prefs[KEY_PROFILES])
        var shelves = decodeShelves(prefs[KEY_SHELVES])
        val legacyWatchlist = decodeList(prefs[KEY_WATCHLIST])
        val legacyContinue = decodeList(prefs[KEY_CONTINUE])
        val activeId = prefs[KEY_ACTIVE_PROFILE].orEmpty()

        // With no stored profiles, a "default" profile is created, and its shelf takes the legacy
        // top-level watchlist and continue lists. The shelves map is replaced by that single
        // entry.
        if (profiles.isEmpty()) {
            profiles = listOf(
                ProfileDto(
                    id = "default",
                    name = "You",
                    color = PROFILE_COLORS[0],
                    avatarSeed = DiceBear.defaultSeedFor("You"),
                    avatarStyle = "lorelei",
                ),
            )
            shelves = mapOf(
                "default" to ProfileShelfDto(
                    watchlist = legacyWatchlist,
                    continueWatching = legacyContinue,
                ),
            )
        }

        // A profile with a blank seed gets one from its name, and a blank style is filled at the
        // same time.
        profiles = profiles.map { profile ->
            val withSeed = if (profile.avatarSeed.isBlank()) {
                profile.copy(
                    avatarSeed = DiceBear.defaultSeedFor(profile.name),
                    avatarStyle = profile.avatarStyle.ifBlank {
                        if (profile.isKids || profile.id == "kids") "fun-emoji" else "lorelei"
                    },
                )
            } else {
                profile
            }
            // A profile with id "kids", or named Kids in any letter case, is marked as a kids
            // profile.
            if (withSeed.id == "kids" || withSeed.name.equals("Kids", ignoreCase = true)) {
                withSeed.copy(isKids = true, avatarStyle = withSeed.avatarStyle.ifBlank { "fun-emoji" })
            } else {
                withSeed
            }
        }

        // Adds a Kids profile when none exists, so every normalized store has one. Its color index
        // is the current profile count.
        if (profiles.none { it.isKids || it.id == "kids" }) {
            val kids = kidsProfileDto(profiles.size)
            profiles = profiles + kids
            shelves = shelves + (kids.id to ProfileShelfDto())
        }

        // Every profile gets a shelf; shelves for ids with no profile are kept unchanged.
        profiles.forEach { profile ->
            if (!shelves.containsKey(profile.id)) {
                shelves = shelves + (profile.id to ProfileShelfDto())
            }
        }

        val sortedProfiles = withKidsLast(profiles)
        return ProfileStore(
            profiles = sortedProfiles,
            activeProfileId = activeId,
            shelves = shelves,
        )
    }

    // A stable partition: profiles keep their relative order within each group.
    private fun withKidsLast(profiles: List<ProfileDto>): List<ProfileDto> {
        val nonKids = profiles.filter { !it.isKids && it.id != "kids" }
        val kids = profiles.filter { it.isKids || it.id == "kids" }
        return nonKids + kids
    }

    // Writes all three keys from the state and deletes the legacy keys. Their contents carry over
    // only through the default-shelf step in normalize.
    private fun persistNormalized(prefs: MutablePreferences, state: ProfileStore) {
        prefs[KEY_PROFILES] = json.encodeToString(state.profiles)
        prefs[KEY_SHELVES] = json.encodeToString(state.shelves)
        prefs[KEY_ACTIVE_PROFILE] = state.activeProfileId
        prefs.remove(KEY_WATCHLIST)
        prefs.remove(KEY_CONTINUE)
    }

    // The default index 1 applies only when the function is called without an argument.
    private fun kidsProfileDto(index: Int = 1): ProfileDto =
        ProfileDto(
            id = "kids",
            name = "Kids",
            color = PROFILE_COLORS[index % PROFILE_COLORS.size],
            avatarSeed = DiceBear.defaultSeedFor("Kids"),
            avatarStyle = "fun-emoji",
            isKids = true,
        )

    // Blank or undecodable JSON gives an empty list, which normalize then replaces with the
    // default profile.
    private fun decodeProfiles(raw: String?): List<ProfileDto> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString<List<ProfileDto>>(raw) }.getOrDefault(emptyList())
    }

    // Undecodable shelves become an empty map, and normalize then gives each profile an empty
    // shelf.
    private fun decodeShelves(raw: String?): Map<String, ProfileShelfDto> {
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching { json.decodeFromString<Map<String, ProfileShelfDto>>(raw) }.getOrDefault(emptyMap())
    }

    // Blank or undecodable legacy lists decode to empty lists.
    private fun decodeList(raw: String?): List<SavedTitleDto> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString<List<SavedTitleDto>>(raw) }.getOrDefault(emptyList())
    }

    // A blank stored style becomes the Kids or default style in the model; the stored DTO is not
    // changed.
    internal fun toModel(dto: ProfileDto): WatchProfile = with(dto) {
        WatchProfile(
            id = id,
            name = name,
            color = color,
            avatarSeed = avatarSeed,
            avatarStyle = avatarStyle.ifBlank { if (isKids) "fun-emoji" else "lorelei" },
            isKids = isKids,
        )
    }

    // A field-for-field copy into the stored form; toModel below is its inverse.
    private fun toDto(item: SavedTitle): SavedTitleDto = with(item) {
        SavedTitleDto(
            id = id,
            media = media,
            name = name,
            posterUrl = posterUrl,
            year = year,
            subtitle = subtitle,
            season = season,
            episode = episode,
            progress = progress,
            releasedOn = releasedOn,
        )
    }

    internal fun toModel(dto: SavedTitleDto): SavedTitle = with(dto) {
        SavedTitle(
            id = id,
            media = media,
            name = name,
            posterUrl = posterUrl,
            year = year,
            subtitle = subtitle,
            season = season,
            episode = episode,
            progress = progress,
            releasedOn = releasedOn,
        )
    }

    companion object {
        /**
         * Picked by index modulo the list size when a profile is created.
         */
        val PROFILE_COLORS = listOf(
            0xFFE11D48L, 0xFF2563EBL, 0xFF16A34AL, 0xFFD97706L, 0xFF7C3AEDL,
        )
        /**
         * createProfile compares this against a count that includes the Kids profile normalize
         * adds.
         */
        const val MAX_PROFILES = 4
        const val MAX_RECENT_SEARCHES = 10
        const val MAX_RELEASE_REMINDERS = 40
        /** Single family-wide kids id. */
        const val KIDS_PROFILE_ID = "kids"

        internal val KEY_API = stringPreferencesKey("tmdb_api_key")
        private val KEY_WATCHLIST = stringPreferencesKey("watchlist")
        private val KEY_CONTINUE = stringPreferencesKey("continue")
        internal val KEY_SERVER = stringPreferencesKey("stream_server")
        internal val KEY_MIGRATED_DEFAULT_SERVER = booleanPreferencesKey("migrated_default_server")
        private val KEY_PROFILES = stringPreferencesKey("profiles")
        private val KEY_ACTIVE_PROFILE = stringPreferencesKey("active_profile_id")
        private val KEY_SHELVES = stringPreferencesKey("profile_shelves")
        internal val KEY_DISMISSED_UPDATE = stringPreferencesKey("dismissed_update_version")
        internal val KEY_LAST_UPDATE_CHECK = longPreferencesKey("last_update_check_ms")
        internal val KEY_WATCHLIST_VIEW = stringPreferencesKey("watchlist_view")
        internal val KEY_CAPTION_SOURCE = stringPreferencesKey("caption_source")
        internal val KEY_CAPTION_OS_HINT = stringPreferencesKey("caption_os_hint")
        internal val KEY_CAPTION_OS_TITLE = stringPreferencesKey("caption_os_title")
    }

    // The stored form of a profile. Defaults let JSON that lacks color, avatar or kids fields
    // still decode.
    @Serializable
    internal data class ProfileDto(
        val id: String,
        val name: String,
        val color: Long = PROFILE_COLORS.first(),
        val avatarSeed: String = "",
        val avatarStyle: String = "lorelei",  // DiceBear style
        val isKids: Boolean = false
    )

    // ── Serializable DTO for a saved title ──
    @Serializable
    internal data class SavedTitleDto(
        val id: Int,
        val media: String,
        val name: String,
        val posterUrl: String? = null,
        val year: String = "",
        val subtitle: String = "",
        val season: Int = 1,
        val episode: Int = 1,
        val progress: Float = 0f,
        val releasedOn: String = ""
    )

    /** One profile's Watch Shelf; a missing list decodes empty. */
    @Serializable
    internal data class ProfileShelfDto(
        val watchlist: List<SavedTitleDto> = emptyList(),
        val continueWatching: List<SavedTitleDto> = emptyList(),
        val releaseReminders: List<SavedTitleDto> = emptyList(),
        val recentSearches: List<String> = emptyList(),
        val dismissedNotifications: List<String> = emptyList(),
    )
}
