/*
 * Packages manageProfiles with its NavHostController and the manageProfilesOnOpen flag as a () ->
 * Unit, so one instance can be passed as a click callback.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class ManageProfilesAction(
    private val navController: NavHostController,
    private val manageProfilesOnOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        manageProfiles(navController, manageProfilesOnOpen)
    }
}
