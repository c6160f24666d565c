/*
 * When invoked, calls onOpen with the row's "id" field, read through i.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.i
import org.json.JSONObject

internal class OpenShipmentRowAction(
    private val onOpen: (Int) -> Unit,
    private val row: JSONObject,
) : () -> Unit {

    override fun invoke() = onOpen(row.i("id"))

}
