package com.dalmetix.mobile.data.local

import android.content.Context
import kotlinx.serialization.Serializable

class PreferencesRepository(context: Context) {

    /**
     * Colours are opaque ARGB values, held as Long because they exceed Int range.
     */
    companion object {
        // Curated palette for profile avatars
        val PROFILE_COLORS = listOf(
            0xFF00AEEF, // Cyan
            0xFFE50914, // Red
            0xFF2ECC71, // Green
            0xFFE67E22, // Orange
            0xFF9B59B6, // Purple
            0xFFF1C40F, // Yellow
            0xFFFFFFFF, // White
            0xFF1ABC9C, // Teal
            0xFFE91E63, // Pink
            0xFF095A9D, // DarkBlue
        )

    }

    /**
     * Defaults let stored profiles lacking these fields still decode; reordering PROFILE_COLORS
     * changes the colour of profiles saved without one.
     */
    @Serializable
    private data class ProfileDto(
        val id: String,
        val name: String,
        val color: Long = PROFILE_COLORS.first(),
        val avatarSeed: String = "",
        val avatarStyle: String = "lorelei",  // DiceBear style
        val isKids: Boolean = false
    )

}
