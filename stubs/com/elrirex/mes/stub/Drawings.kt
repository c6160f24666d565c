package com.elrirex.mes.stub

import org.json.JSONObject

/**
 * Drawings (图纸): the list (all for the library, or one work order's with work_order_id) and the
 * file bytes of one drawing (work orders upload theirs: WorkOrderDrawings).
 * Seeded drawings keep their file under stubs/drawings/<id>.<file_type>; uploaded ones in memory,
 * held by their row (a fresh seed drops them).
 */
object Drawings {
    val uploaded = java.util.WeakHashMap<JSONObject, ByteArray>()

    fun handle(call: Call): Any? {
        if (call.resource != "drawings") return null
        return when {
            call.method == "GET" && call.parts.size == 1 -> {
                val orderId = call.str("work_order_id")
                Crud.list("drawings", call, Db.table("drawings").filter { orderId.isEmpty() || it.optString("work_order_id") == orderId })
            }
            call.method == "GET" && call.parts.getOrNull(2) == "file" -> file(Db.get("drawings", call.id))
            else -> null
        }
    }

    private fun file(row: JSONObject): Raw {
        val type = row.optString("file_type").lowercase()
        val bytes = uploaded[row]
            ?: Drawings::class.java.getResource("/drawings/${row.optInt("id")}.$type")?.readBytes()
            ?: throw Refused("图纸文件不存在", 404)
        val mime = when (type) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
        return Raw(bytes, mime)
    }
}
