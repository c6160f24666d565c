/*
 * Turns an item-based content-type function into an index-based one by reading the item at that
 * index from the captured list.
 */
package com.elrirex.mes.ui.screens

fun interface NotificationItemContentType : (Int) -> Any? {

    class ForItems(

        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>
    ) : NotificationItemContentType {

        override fun invoke(
            index: Int
        ): Any? {

            return contentType(
                items[index]
            )
        }

    }
}
