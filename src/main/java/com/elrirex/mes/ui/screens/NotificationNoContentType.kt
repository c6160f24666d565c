/*
 * Supplies a content-type function that returns null for every item.
 */
package com.elrirex.mes.ui.screens

fun interface NotificationNoContentType : (Any?) -> Nothing? {

    object Instance : NotificationNoContentType {

        override fun invoke(
            item: Any?
        ): Nothing? = null
    }
}
