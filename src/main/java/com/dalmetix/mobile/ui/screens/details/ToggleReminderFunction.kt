/*
 * Function object that calls the view model's toggleReminder each time it is invoked.
 */
package com.dalmetix.mobile.ui.screens.details

internal class ToggleReminderFunction(private val viewModel: DetailsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleReminder()
    }
}
