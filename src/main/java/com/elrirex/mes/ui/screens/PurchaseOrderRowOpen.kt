/*
 * A click handler that passes this row's id value to the open callback.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.i
import org.json.JSONObject

internal class PurchaseOrderRowOpen(
    private val onOpen: (Int) -> Unit,
    private val row: JSONObject
) : () -> Unit {
    override fun invoke() {
        onOpen(row.i("id"))
    }
}
