/*
 * Returns the content type of the item at a list index; an index outside items throws.
 */
package com.elrirex.mes.ui.screens

internal class MaterialsContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
