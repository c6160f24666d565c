package com.elrirex.mes.ui.screens

/**
 * Maps an index to its item's key; the index must lie within items.
 */
private class UsersScreenItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = key(items[index])
}
