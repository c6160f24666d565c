/*
 * Adapts a per-item contentType function to an index lookup by reading items[index].
 */
package com.elrirex.mes.ui.screens

import org.json.JSONObject

private class TasksScreenItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
