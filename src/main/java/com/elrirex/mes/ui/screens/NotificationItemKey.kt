/*
 * Maps a list index to a key by applying the captured key function to the item at that index.
 */
package com.elrirex.mes.ui.screens

fun interface NotificationItemKey : (Int) -> Any? {

    class ForItems(

        private val key: (Any?) -> Any?,
        private val items: List<Any?>
    ) : NotificationItemKey {

        override fun invoke(index: Int): Any? {

            return key(
                items[index]
            )
        }

    }
}
