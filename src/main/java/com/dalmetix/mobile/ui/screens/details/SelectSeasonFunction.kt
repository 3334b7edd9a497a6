/*
 * Function object that passes a chosen season number to the view model's selectSeason.
 */
package com.dalmetix.mobile.ui.screens.details

internal class SelectSeasonFunction(private val viewModel: DetailsViewModel) : (Int) -> Unit {
    override fun invoke(season: Int) {
        viewModel.selectSeason(season)
    }
}
