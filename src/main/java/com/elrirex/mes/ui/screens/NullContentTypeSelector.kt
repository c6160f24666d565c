package com.elrirex.mes.ui.screens

/** Content type provider that gives every lazy list item a null type. */
object NullContentTypeSelector: (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, whatever the item is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
