package com.dalmetix.mobile.ui.navigation

import androidx.navigation.NavHostController

/** Bottom-bar / rail navigation: selects the given top-level route on the nav controller. */
internal class TopLevelSelector(
    private val navController: NavHostController,
) : (String) -> Unit {
    /**
     * Being a (String) -> Unit, this object can be passed directly as the route callback.
     */
    override fun invoke(route: String) = navController.selectTopLevel(route)
}
