/*
 * Returns key of the item at the given list index.
 */
package com.elrirex.mes.ui.screens

private class UsersScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
