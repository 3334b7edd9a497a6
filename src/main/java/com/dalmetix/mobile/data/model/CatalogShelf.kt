package com.dalmetix.mobile.data.model

/**
 * A titled shelf of catalog [titles]. [key] defaults to the [heading]; [genreId] links
 * the shelf to a genre when set.
 */
data class CatalogShelf(val heading: String, val titles: List<Title>, val key: String = heading, val genreId: Int? = null)
