/*
 * Fetches the templates for a model through Api.get and merges each named item into dims: matching
 * entries get only their blank fields filled, and unknown names are appended.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.elrirex.mes.data.Api

/**
 * 按机种查询模板，回显预设检验项目与标准/公差。
 * 只在对应字段为空时回显，不覆盖已有数据。
 */
internal fun loadTemplateDims(model: String, dims: SnapshotStateList<DimEntry>) {
    // runCatching swallows any request failure, so an error leaves dims untouched.
    runCatching { Api.get("templates", mapOf("model" to model)) }.onSuccess { obj ->
        val arr = obj.optJSONArray("items") ?: return@onSuccess
        for (i in 0 until arr.length()) {
            val t = arr.getJSONObject(i)
            val name = t.optString("name", "")
            // Items without a name are skipped, since the name is the match key.
            if (name.isBlank()) continue
            val existing = dims.firstOrNull { it.name == name }
            if (existing != null) {
                if (existing.standard.isBlank()) existing.standard = t.optString("standard", "")
                if (existing.deviation.isBlank()) existing.deviation = t.optString("deviation", "")
            } else {
                dims.add(DimEntry(name, t.optString("standard", ""), t.optString("deviation", "")))
            }
        }
    }
}
