package com.elrirex.mes.ui.screens

/** Maps an item index to the content type that [contentTypeOf] gives for the item at that index. */
internal class ItemContentTypeAt(
    private val contentTypeOf: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * items is indexed on each call; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
