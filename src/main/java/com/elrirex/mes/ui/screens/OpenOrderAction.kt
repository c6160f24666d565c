/*
 * Invoking it passes order.i("id") to onOpen and returns whatever onOpen returns.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.i

import org.json.JSONObject

internal class OpenOrderAction(
    private val onOpen: (Int) -> Unit,
    val order: JSONObject
) : () -> Unit {
    override fun invoke() = onOpen(order.i("id"))
}
