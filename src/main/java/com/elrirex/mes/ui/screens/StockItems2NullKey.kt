package com.elrirex.mes.ui.screens

/**
 * Key function that ignores its item and always yields null.
 */
private object StockItems2NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
