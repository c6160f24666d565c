package com.elrirex.mes.ui.screens

/**
 * Maps an index to its item's content type; the index must lie within items.
 */
private class UsersScreenItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
