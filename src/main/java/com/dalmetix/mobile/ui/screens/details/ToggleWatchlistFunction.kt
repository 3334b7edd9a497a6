/*
 * Function object that calls the view model's toggleWatchlist each time it is invoked.
 */
package com.dalmetix.mobile.ui.screens.details

internal class ToggleWatchlistFunction(private val viewModel: DetailsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleWatchlist()
    }
}
