/*
 * A function that ignores its argument and always returns null.
 */
package com.elrirex.mes.ui.screens

internal object PurchaseOrderContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
