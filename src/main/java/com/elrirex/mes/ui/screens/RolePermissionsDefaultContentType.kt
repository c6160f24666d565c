/*
 * A content-type function that ignores its argument and returns null for every item.
 */
package com.elrirex.mes.ui.screens

object RolePermissionsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
