/*
 * Adapts an item-based content-type lambda into an index-based one over items.
 */
package com.elrirex.mes.ui.screens

private class StockSummaryContentTypeIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
