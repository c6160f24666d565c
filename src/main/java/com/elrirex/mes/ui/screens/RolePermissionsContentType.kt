/*
 * Turns an item-to-content-type function into a content-type lookup by index over items.
 */
package com.elrirex.mes.ui.screens

class RolePermissionsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
