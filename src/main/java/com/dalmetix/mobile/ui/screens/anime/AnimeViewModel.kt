package com.dalmetix.mobile.ui.screens.anime

import com.dalmetix.mobile.data.remote.AnimeShelf

/**
 * This exhaustive when has no else, so a new AnimeShelf value fails to compile until labelled.
 */
fun shelfLabel(shelf: AnimeShelf): String = when (shelf) {
    AnimeShelf.Trending -> "Trending"
    AnimeShelf.Season -> "This season"
    AnimeShelf.Popular -> "Popular"
    AnimeShelf.Movies -> "Movies"
}
