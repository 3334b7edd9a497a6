/*
 * Immutable state for the catalog screen: loading flags, genres with a selected id, shelves, a
 * hero list with its current index and details, paging counters and an error. The getters derive
 * the current hero and the selected genre from these fields.
 */
package com.dalmetix.mobile.ui.screens.catalog

import com.dalmetix.mobile.data.model.CatalogGenre
import com.dalmetix.mobile.data.model.CatalogHero
import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.TitleDetails

data class CatalogUiState(
    val isLoading: Boolean = true,
    val loadingMore: Boolean = false,
    val genres: List<CatalogGenre> = emptyList(),
    val selectedGenreId: Int? = null,
    val shelves: List<CatalogShelf> = emptyList(),
    val heroes: List<CatalogHero> = emptyList(),
    val heroIndex: Int = 0,
    val heroDetails: TitleDetails? = null,
    val morePage: Int = 1,
    val moreTotal: Int = 1,
    val error: String? = null
) {
    /**
     * Null when heroIndex is out of range, e.g. index 2 with two heroes, or when the list is
     * empty.
     */
    val hero: CatalogHero? get() = heroes.getOrNull(heroIndex)
    val selectedGenre: CatalogGenre? get() = genres.firstOrNull { it.id == selectedGenreId }
}
