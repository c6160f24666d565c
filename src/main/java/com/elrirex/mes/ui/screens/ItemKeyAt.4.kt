package com.elrirex.mes.ui.screens

/**
 * The index must lie within items, or the list access throws IndexOutOfBoundsException.
 */
private class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
