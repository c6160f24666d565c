/*
 * Turns a per-item key function into a lookup by position, so index n yields key(items[n]).
 */
package com.elrirex.mes.ui.screens

import org.json.JSONObject

private class BomsItemKey(private val key: (Any?) -> Any?, private val items: List<JSONObject>) :
    (Int) -> Any? {
    override fun invoke(it: Int): Any? = key(items[it])
}
