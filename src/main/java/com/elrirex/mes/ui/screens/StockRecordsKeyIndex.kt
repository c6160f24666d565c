/*
 * Adapts an item-based key lambda into an index-based one over items.
 */
package com.elrirex.mes.ui.screens

private class StockRecordsKeyIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
