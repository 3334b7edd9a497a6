package com.dalmetix.mobile.data.local

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalmetix.mobile.data.DiceBear
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.WatchProfile
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.dataStore by preferencesDataStore(name = "dalmetix")

class PreferencesRepository(
    private val context: Context,
    private val json: Json,
) {
    internal data class ProfileStore(
        val profiles: List<ProfileDto>,
        val activeProfileId: String,
        val shelves: Map<String, ProfileShelfDto>,
    )

    // Normalizing on read does not persist anything. Only edits write the repaired state back.
    private val profilesFlow: Flow<ProfileStore> =
        context.dataStore.data.map { prefs -> normalize(prefs) }

    val profiles: Flow<List<WatchProfile>> = profilesFlow.map { state ->
        state.profiles.map { it.toModel() }
    }

    val activeProfileId: Flow<String> = profilesFlow.map { it.activeProfileId }

    val activeProfile: Flow<WatchProfile?> = profilesFlow.map { state ->
        state.profiles.firstOrNull { it.id == state.activeProfileId }?.toModel()
    }

    @Volatile
    internal var cachedActive: WatchProfile? = null

    // Runs inside edit so the repaired state is written once, and cachedActive is filled. Until
    // this runs, activeProfileOrNull returns null.
    suspend fun warm() {
        context.dataStore.edit { prefs ->
            val normalized = normalize(prefs)
            persistNormalized(prefs, normalized)
            val active = normalized.profiles.firstOrNull { it.id == normalized.activeProfileId }
            cachedActive = active?.toModel()
        }
    }

    fun activeProfileOrNull(): WatchProfile? = cachedActive

    suspend fun activeProfileNow(): WatchProfile? = activeProfile.first()

    // Falls back to "default" when the stored active id matches no profile.
    suspend fun activeProfileId(): String =
        activeProfileNow()?.id ?: "default"

    suspend fun setActiveProfile(profileId: String) {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            // Unknown ids are ignored, and the stored active profile stays as it was.
            if (state.profiles.none { it.id == profileId }) return@edit
            prefs[KEY_ACTIVE_PROFILE] = profileId
            // With no lists passed, this rewrites the shelves map with the target shelf unchanged.
            writeShelf(prefs, state.copy(activeProfileId = profileId))
        }
    }

    suspend fun addProfile(
        name: String,
        avatarSeed: String? = null,
        avatarStyle: String = "lorelei",
        isKids: Boolean = false,
    ) {
        val clean = name.trim()
        if (clean.isBlank()) return
        // "Ana Maria" becomes "anamaria-" plus the first 6 characters of a random UUID. Characters
        // outside a-z and 0-9 are dropped after lowercasing, so the slug part may come out empty.
        val id = "${clean.lowercase().replace(Regex("[^a-z0-9]+"), "")}-${UUID.randomUUID().toString().take(6)}"
        val seed = avatarSeed?.takeIf { it.isNotBlank() } ?: DiceBear.defaultSeedFor(clean)
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            // Colors rotate by profile count, shifted one slot for kids. With 3 profiles, an adult
            // gets index 3 and a kids profile gets index 4, both taken modulo 5.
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
            // Adding a kids profile keeps the current active profile. Adding an adult switches to
            // the new one.
            val nextActive = if (isKids) state.activeProfileId else id
            prefs[KEY_ACTIVE_PROFILE] = nextActive
            persistNormalized(prefs, ProfileStore(sorted, nextActive, nextShelves))
        }
    }

    // Kids profiles cannot be edited here. Blank fields keep the old name and style, while a blank
    // seed is derived from the name argument as passed.
    suspend fun updateProfile(profileId: String, name: String, avatarSeed: String, avatarStyle: String) {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val profile = state.profiles.firstOrNull { it.id == profileId } ?: return@edit
            if (profile.isKids) return@edit
            val updated = state.profiles.map { item ->
                if (item.id != profileId) item
                else item.copy(
                    name = name.trim().ifBlank { item.name },
                    avatarSeed = avatarSeed.ifBlank { DiceBear.defaultSeedFor(name) },
                    avatarStyle = avatarStyle.ifBlank { item.avatarStyle },
                )
            }
            val sorted = withKidsLast(updated)
            prefs[KEY_PROFILES] = json.encodeToString(sorted)
            persistNormalized(prefs, state.copy(profiles = sorted))
        }
    }

    // Kids profiles and the last remaining profile are never deleted.
    suspend fun deleteProfile(profileId: String) {
        context.dataStore.edit { prefs ->
            val state = normalize(prefs)
            val profile = state.profiles.firstOrNull { it.id == profileId } ?: return@edit
            if (profile.isKids) return@edit
            val nextProfiles = state.profiles.filter { it.id != profileId }
            if (nextProfiles.isEmpty()) return@edit
            val nextShelves = state.shelves - profileId
            prefs[KEY_PROFILES] = json.encodeToString(nextProfiles)
            // The active id is kept even if it was the deleted profile. shelfId then falls back to
            // the first profile.
            prefs[KEY_ACTIVE_PROFILE] = state.activeProfileId
            persistNormalized(prefs, ProfileStore(nextProfiles, state.activeProfileId, nextShelves))
        }
    }

    internal fun shelf(state: ProfileStore): ProfileShelfDto {
        return state.shelves[shelfId(state)] ?: ProfileShelfDto()
    }

    // Case-insensitive: "OFF" becomes "off", and anything unrecognised becomes "stream".
    private fun normalizeCaptionSource(source: String): String =
        when (source.lowercase()) {
            "off", "opensubtitles" -> source.lowercase()
            else -> "stream"
        }

    // The active id is used only if it has a shelf. Otherwise the first profile is used, and
    // "default" only when there are no profiles at all.
    private fun shelfId(state: ProfileStore): String =
        if (state.activeProfileId.isNotBlank() && state.shelves.containsKey(state.activeProfileId)) state.activeProfileId
        else state.profiles.firstOrNull()?.id ?: "default"

    // This always returns at least one adult-or-default profile plus one kids profile, each with a
    // shelf, with kids sorted last. The active id is passed through unchecked.
    internal fun normalize(prefs: Preferences): ProfileStore {
        var profiles = decodeProfiles(prefs[KEY_PROFILES])
        var shelves = decodeShelves(prefs[KEY_SHELVES])
        val legacyWatchlist = decodeList(prefs[KEY_WATCHLIST])
        val legacyContinue = decodeList(prefs[KEY_CONTINUE])
        val activeId = prefs[KEY_ACTIVE_PROFILE].orEmpty()

        // Profiles come back empty when they are missing or fail to decode. The store is then
        // rebuilt around a single "default" profile that takes over the legacy watchlist and
        // continue lists. Any existing shelves are replaced.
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

        // Style is filled in only when the seed was blank. A profile with a seed but a blank style
        // keeps that blank style here.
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
            // An adult profile named "Kids", in any letter case, is turned into a kids profile.
            if (withSeed.id == "kids" || withSeed.name.equals("Kids", ignoreCase = true)) {
                withSeed.copy(isKids = true, avatarStyle = withSeed.avatarStyle.ifBlank { "fun-emoji" })
            } else {
                withSeed
            }
        }

        // A kids profile is added whenever none exists, so deleting or renaming it away is undone
        // on the next read.
        if (profiles.none { it.isKids || it.id == "kids" }) {
            val kids = kidsProfileDto(profiles.size)
            profiles = profiles + kids
            shelves = shelves + (kids.id to ProfileShelfDto())
        }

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

    // This is a stable partition, so relative order inside each group is kept.
    private fun withKidsLast(profiles: List<ProfileDto>): List<ProfileDto> {
        val nonKids = profiles.filter { !it.isKids && it.id != "kids" }
        val kids = profiles.filter { it.isKids || it.id == "kids" }
        return nonKids + kids
    }

    private fun persistNormalized(prefs: MutablePreferences, state: ProfileStore) {
        prefs[KEY_PROFILES] = json.encodeToString(state.profiles)
        prefs[KEY_SHELVES] = json.encodeToString(state.shelves)
        prefs[KEY_ACTIVE_PROFILE] = state.activeProfileId
        // The legacy keys are dropped only after their contents have been folded into the default
        // shelf by normalize.
        prefs.remove(KEY_WATCHLIST)
        prefs.remove(KEY_CONTINUE)
    }

    // A null list keeps the shelf's current value rather than clearing it.
    private fun writeShelf(
        prefs: MutablePreferences,
        state: ProfileStore,
        watchlist: List<SavedTitleDto>? = null,
        continueWatching: List<SavedTitleDto>? = null,
    ) {
        val id = shelfId(state)
        val current = state.shelves[id] ?: ProfileShelfDto()
        val next = current.copy(
            watchlist = watchlist ?: current.watchlist,
            continueWatching = continueWatching ?: current.continueWatching,
        )
        val updated = (state.shelves + (id to next))
        prefs[KEY_SHELVES] = json.encodeToString(updated)
    }

    private fun kidsProfileDto(index: Int = 1): ProfileDto =
        ProfileDto(
            id = "kids",
            name = "Kids",
            color = PROFILE_COLORS[index % PROFILE_COLORS.size],
            avatarSeed = DiceBear.defaultSeedFor("Kids"),
            avatarStyle = "fun-emoji",
            isKids = true,
        )

    // Corrupt JSON yields an empty list instead of throwing.
    private fun decodeProfiles(raw: String?): List<ProfileDto> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString<List<ProfileDto>>(raw) }.getOrDefault(emptyList())
    }

    private fun decodeShelves(raw: String?): Map<String, ProfileShelfDto> {
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching { json.decodeFromString<Map<String, ProfileShelfDto>>(raw) }.getOrDefault(emptyMap())
    }

    private fun decodeList(raw: String?): List<SavedTitleDto> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString<List<SavedTitleDto>>(raw) }.getOrDefault(emptyList())
    }

    private fun ProfileDto.toModel(): WatchProfile =
        WatchProfile(
            id = id,
            name = name,
            color = color,
            avatarSeed = avatarSeed,
            avatarStyle = avatarStyle.ifBlank { if (isKids) "fun-emoji" else "lorelei" },
            isKids = isKids,
        )

    private fun SavedTitle.toDto(): SavedTitleDto =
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

    private fun SavedTitleDto.toModel(): SavedTitle =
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

    companion object {
        val PROFILE_COLORS = listOf(
            0xFF14B8A6,
            0xFFF59E0B,
            0xFFA78BFA,
            0xFFEF4444,
            0xFF10B981,
        )
        private val KEY_WATCHLIST = stringPreferencesKey("watchlist")
        private val KEY_CONTINUE = stringPreferencesKey("continue")
        private val KEY_PROFILES = stringPreferencesKey("profiles")
        private val KEY_ACTIVE_PROFILE = stringPreferencesKey("active_profile")
        private val KEY_SHELVES = stringPreferencesKey("shelves")
    }
}
