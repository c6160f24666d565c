/*
 * Turns an index into the key of items[index]; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package com.elrirex.mes.ui.screens

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
