package com.dalmetix.mobile.ui.player

// Default lambda for the LazyRow items() call: yields null for every item.
object EpisodeNoContentType : (Any) -> Any?
{ override fun invoke(item: Any): Any? = null }
