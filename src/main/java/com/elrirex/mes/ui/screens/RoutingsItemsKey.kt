package com.elrirex.mes.ui.screens

/** Maps a lazy list index to the key of the item at that index. */
class RoutingsItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        // The index must lie within items, or the list lookup throws.
        return key.invoke(items[index])
    }

}
