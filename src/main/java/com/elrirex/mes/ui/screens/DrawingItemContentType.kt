/*
 * Turns an index into the content type of items[index]; out-of-range indexes throw.
 */
package com.elrirex.mes.ui.screens

import org.json.JSONObject

private class DrawingItemContentType(
    val contentType: (JSONObject) -> Any?,
    val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
