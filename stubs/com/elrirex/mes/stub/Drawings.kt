package com.elrirex.mes.stub

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Drawings (图纸): the list (all for the library, or one work order's with work_order_id), the
 * file bytes of one drawing, and the upload that adds a drawing to a work order.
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
            call.method == "POST" && call.parts.getOrNull(1) == "upload" -> upload(call)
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

    /** Multipart "file" with work_order_id; model and customer default to the work order's. */
    private fun upload(call: Call): JSONObject {
        val file = call.files.firstOrNull() ?: throw Refused("请选择文件")
        val orderId = call.int("work_order_id")
        // Read without Db.find, which would create an empty work_orders table for Crud to answer.
        val order = Db.tables["work_orders"]?.firstOrNull { it.optInt("id") == orderId }
        val row = Db.insert("drawings", JSONObject()
            .put("work_order_id", orderId)
            .put("customer_name", call.str("customer_name").ifEmpty { order?.optString("customer_name").orEmpty() })
            .put("product_model", call.str("product_model").ifEmpty { order?.optString("model").orEmpty() })
            .put("file_name", file.name)
            .put("file_type", file.name.substringAfterLast('.', "").lowercase())
            .put("uploader", call.user?.optString("real_name").orEmpty())
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())))
        uploaded[row] = file.bytes
        return Db.out(listOf(row)).getJSONObject(0)
    }
}
