package com.dalmetix.mobile.ui.components

import com.dalmetix.mobile.data.model.SavedTitle

// Default content-type strategy for the Saved row: every item gets a null content type.
internal object SavedRowNoContentType : (SavedTitle) -> Any? {
    /**
     * A null type for every item puts all Saved tiles in one reusable group.
     */
    override fun invoke(saved: SavedTitle): Any? = null
}
