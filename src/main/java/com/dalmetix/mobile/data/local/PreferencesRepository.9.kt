package com.dalmetix.mobile.data.local

import kotlinx.serialization.Serializable

// This file shows part of the PreferencesRepository class: the nested saved-title data
// holder, which is serialized and used to store titles.
// Declared elsewhere in the class:
//   companion object { val PROFILE_COLORS: List<Long> }
class PreferencesRepository {

    // ── Serializable DTO for a saved title ──
    @Serializable
    private data class SavedTitleDto(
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
}
