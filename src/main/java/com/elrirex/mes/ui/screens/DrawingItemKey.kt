/*
 * Turns an index into the key of items[index]; out-of-range indexes throw.
 */
package com.elrirex.mes.ui.screens

import org.json.JSONObject

private class DrawingItemKey(
    val key: (JSONObject) -> Any,
    val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
