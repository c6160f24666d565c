package com.elrirex.mes.ui.screens

/** Maps a lazy list index to the key of the item at that position. */
class IndexedItemKey(private val key: (Any?) -> Any, private val items: List<Any?>): (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
