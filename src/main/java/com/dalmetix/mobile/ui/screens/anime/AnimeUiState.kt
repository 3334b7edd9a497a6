/*
 * Holds one immutable snapshot of the anime browse screen. The view model replaces it wholesale
 * via copy, and screens read the shelves, hero carousel, paging counters and error from it.
 */
package com.dalmetix.mobile.ui.screens.anime

import com.dalmetix.mobile.data.model.CatalogHero
import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.TitleDetails
import com.dalmetix.mobile.data.remote.AnimeShelf

/** Anime browse state: shelves, the hero carousel and paging of the selected shelf. */
data class AnimeUiState(
    val isLoading: Boolean = true,
    val loadingMore: Boolean = false,
    val shelves: List<CatalogShelf> = emptyList(),
    val selectedShelf: AnimeShelf? = null,
    val heroes: List<CatalogHero> = emptyList(),
    val heroIndex: Int = 0,
    val heroDetails: TitleDetails? = null,
    val morePage: Int = 1,
    val moreTotal: Int = 1,
    val error: String? = null,
) {
    /**
     * Returns null when heroIndex is out of range. For example, an empty hero list at index 0
     * gives null.
     */
    val hero: CatalogHero? get() = heroes.getOrNull(heroIndex)
}
