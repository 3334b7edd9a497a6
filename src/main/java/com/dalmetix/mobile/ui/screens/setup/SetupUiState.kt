/*
 * Immutable snapshot of the setup form: the entered key, whether a save is running, and an
 * optional error message.
 */
package com.dalmetix.mobile.ui.screens.setup

data class SetupUiState(
    val key: String = "",
    val saving: Boolean = false,
    val error: String? = null,
)
