package com.elrirex.mes.ui.screens

/**
 * Content type function that ignores its item and always yields null.
 */
private object StockRecordsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
