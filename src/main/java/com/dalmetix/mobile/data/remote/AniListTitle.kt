package com.dalmetix.mobile.data.remote

import kotlinx.serialization.Serializable

/**
 * Either name may be missing; absent keys decode as null.
 */
@Serializable
data class AniListTitle(
    val romaji: String? = null,
    val english: String? = null,
)
