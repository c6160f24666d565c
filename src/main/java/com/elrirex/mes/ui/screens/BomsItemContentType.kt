/*
 * Adapts a per-item content-type function to lookup by position, so index n yields
 * contentType(items[n]).
 */
package com.elrirex.mes.ui.screens

import org.json.JSONObject

private class BomsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
