/*
 * A no-argument callback holding one saved title; invoking it calls openSaved with the click
 * handler.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.model.SavedTitle

internal class OpenSavedAction(private val item: SavedTitle, private val onTitleClick: (SavedTitle) -> Unit) : Function0<Unit> {
    override fun invoke() {
        openSaved(onTitleClick, item)
    }
}
