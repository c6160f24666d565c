package com.elrirex.mes.ui.screens

/** Maps a lazy list index to the content type of the item at that index. */
class RoutingsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        // The index must lie within items, or the list lookup throws.
        return contentType.invoke(items[index])
    }

}
