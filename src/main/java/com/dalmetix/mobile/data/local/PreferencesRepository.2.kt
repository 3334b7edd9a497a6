package com.dalmetix.mobile.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dalmetix.mobile.data.DiceBear
import com.dalmetix.mobile.data.model.WatchProfile
import java.util.UUID

class PreferencesRepository(private val context: Context) {

    // ─── Profiles ───────────────────────────────────────────────────────────
    //
    // Multiple watch profiles on one device, each with its own Watch Shelf.

    @Volatile
    private var cachedActive: WatchProfile? = null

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
        // Trimming first makes whitespace-only names count as blank.
        val n = name.trim()
        if (n.isBlank()) return null
        // Set only inside the edit block, so it stays null when the block returns early because
        // the list already holds four profiles.
        var created: WatchProfile? = null
        context.dataStore.edit { p ->
            val s = normalize(p)
            // A device holds at most four profiles.
            if (s.profiles.size >= 4) return@edit
            val seed = avatarSeed.ifBlank { DiceBear.defaultSeedFor(n) }
            val category = avatarStyle.ifBlank { if (isKids) "fun-emoji" else "lorelei" }
            // A Kids profile uses the reserved id "kids".
            val id = if (isKids) "kids" else UUID.randomUUID().toString().take(8)
            // A 30-character name is stored as its first 24 characters.
            val profileName = n.take(24)
            // Colors cycle by the current count: with two profiles the new one takes
            // PROFILE_COLORS[2], and the index wraps once the count reaches the palette size.
            val color = PROFILE_COLORS[s.profiles.size % PROFILE_COLORS.size]
            val dto = ProfileDto(id, profileName, color, seed, category, isKids)
            val next = s.copy(
                // Kids sort last.
                profiles = (s.profiles + dto).withKidsLast(),
                shelves = s.shelves + (dto.id to ProfileShelfDto()),
            )
            persistNormalized(p, next)
            created = dto.toModel()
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
            val i = s.profiles.indexOfFirst { it.id == id }
            if (i < 0) return@edit
            val old = s.profiles[i]
            // A blank style falls back to the Kids or the default style.
            val category = avatarStyle.ifBlank { if (old.isKids) "fun-emoji" else "lorelei" }
            // Kids keeps its fixed display name.
            val newName = if (old.isKids) "Kids" else n.take(24)
            // A blank seed falls back to the default seed for the name.
            val seed = avatarSeed.ifBlank { DiceBear.defaultSeedFor(n) }
            val updated = old.copy(
                name = newName,
                seed = seed,
                style = category,
            )
            val profiles = s.profiles.toMutableList()
            profiles[i] = updated
            // The profile keeps its position, id, color and shelf.
            persistNormalized(p, s.copy(profiles = profiles))
            updatedProfile = updated.toModel()
            // Keep the cached active profile in step.
            if (s.activeProfileId == id) cachedActive = updatedProfile
        }
        return updatedProfile
    }

    /**
     * Delete a profile and its shelf. The last remaining profile cannot be
     * deleted.
     * @return True when the deletion happened.
     */
    suspend fun deleteProfile(id: String): Boolean {
        var removed = false
        context.dataStore.edit { p ->
            val s = normalize(p)
            val target = s.profiles.find { it.id == id } ?: return@edit
            // Kids cannot be deleted.
            if (target.isKids || target.id == "kids") return@edit
            // Keeps at least one profile on the device.
            if (s.profiles.size <= 1) return@edit
            // Deleting the active profile clears the active id along with the profile and its
            // shelf.
            val next = s.copy(
                profiles = s.profiles.filterNot { it.id == id },
                activeProfileId = if (s.activeProfileId == id) "" else s.activeProfileId,
                shelves = s.shelves - id,
            )
            // The cache is dropped whenever no profile is active afterwards, so it cannot point at
            // a removed profile.
            if (next.activeProfileId.isBlank()) cachedActive = null
            persistNormalized(p, next)
            removed = true
        }
        // False when the id is unknown, the profile is Kids or it is the only one.
        return removed
    }
}
