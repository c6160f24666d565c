/*
 * Turns an item-to-key function into a key lookup by index over items.
 */
package com.elrirex.mes.ui.screens

class RolePermissionsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
