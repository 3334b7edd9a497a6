package com.dalmetix.mobile.data.remote

/**
 * The AniList lists the anime screens page through; callers use name as a stable key.
 */
enum class AnimeShelf { Trending, Season, Popular, Movies }
