package com.dalmetix.mobile.ui.screens.details

// Item key of the episode list: applies the key lambda to the index and the item at that index.
internal class ItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(index, items[index])
    }
}
