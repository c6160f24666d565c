package com.elrirex.mes.ui.screens

/** Maps an item index to the key that [keyOf] gives for the item at that index. */
internal class ItemKeyAt(
    private val keyOf: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * items is indexed on each call; an index outside items throws.
     */
    override fun invoke(index: Int): Any = keyOf(items[index])
}
