/*
 * Returns contentType of the item at the given list index.
 */
package com.elrirex.mes.ui.screens

private class UsersScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
