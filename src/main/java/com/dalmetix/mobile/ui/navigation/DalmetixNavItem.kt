/*
 * One navigation destination: its route, label and separate icons for the selected and unselected
 * states.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class DalmetixNavItem(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)
