package com.elrirex.mes.ui.screens

/**
 * The index must lie within items, or the list access throws IndexOutOfBoundsException.
 */
private class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
