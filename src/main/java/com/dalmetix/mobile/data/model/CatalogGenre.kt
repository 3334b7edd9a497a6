package com.dalmetix.mobile.data.model

/**
 * A catalog genre: its [id] and its display [name].
 */
data class CatalogGenre(val id: Int, val name: String)
