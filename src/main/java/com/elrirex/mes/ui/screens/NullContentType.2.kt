package com.elrirex.mes.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
