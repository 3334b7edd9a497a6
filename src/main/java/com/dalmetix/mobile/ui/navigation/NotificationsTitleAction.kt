/*
 * Adapts openNotificationTitle into a (String, Int) -> Unit callback by binding the
 * NavHostController, then passing type and tmdbId through unchanged.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.navigation.NavHostController

internal class NotificationsTitleAction(
    private val navController: NavHostController,
) : (String, Int) -> Unit {
    override fun invoke(type: String, tmdbId: Int) {
        openNotificationTitle(navController, type, tmdbId)
    }
}
