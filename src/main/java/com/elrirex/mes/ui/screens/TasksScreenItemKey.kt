/*
 * Adapts a per-item key function to an index lookup over items.
 */
package com.elrirex.mes.ui.screens

import org.json.JSONObject

private class TasksScreenItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
