package com.elrirex.mes.ui.screens

/** Default content type for lazy list items: none. */
object RoutingsItemsDefaultContentType : (Any?) -> Nothing? {

    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }

}
