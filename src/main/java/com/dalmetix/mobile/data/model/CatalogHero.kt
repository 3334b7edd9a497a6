package com.dalmetix.mobile.data.model

/**
 * The featured item of a catalog screen: the [title] and the [eyebrow] label shown with it.
 */
data class CatalogHero(val title: Title, val eyebrow: String)
