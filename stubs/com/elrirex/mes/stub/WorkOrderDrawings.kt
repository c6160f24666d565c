package com.elrirex.mes.stub

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

/**
 * A work order's drawings: the list by work_order_id, a drawing's file, and the upload of an order
 * drawing (attachments/upload with target_type "order", category "drawing"), stored as a drawing of
 * that order. The file bytes are kept base64 in the row's "content", never listed.
 */
object WorkOrderDrawings {
    fun handle(call: Call): Any? {
        val p = call.parts
        return when {
            call.route == "drawings" && call.method == "GET" && call.int("work_order_id") > 0 ->
                Crud.list("drawings", call, Db.table("drawings").filter { it.optInt("work_order_id") == call.int("work_order_id") }).also {
                    val items = it.getJSONArray("items")
                    for (i in 0 until items.length()) items.getJSONObject(i).remove("content")
                }
            p[0] == "drawings" && p.size == 3 && p[2] == "file" -> {
                val content = Db.get("drawings", call.id).optString("content")
                if (content.isEmpty()) throw Refused("图纸文件不存在", 404)
                Raw(Base64.getDecoder().decode(content))
            }
            call.route == "attachments/upload" -> upload(call)
            else -> null
        }
    }

    private fun upload(call: Call): JSONObject {
        val file = call.files.firstOrNull() ?: throw Refused("请选择文件")
        if (call.str("target_type") != "order" || call.str("category") != "drawing") throw Refused("不支持的附件类型")
        val order = Db.get("work_orders", call.int("target_id"))
        val row = Db.insert("drawings", JSONObject()
            .put("work_order_id", order.optInt("id")).put("customer_id", order.optInt("customer_id"))
            .put("customer_name", order.optString("customer_name")).put("product_model", order.optString("model"))
            .put("file_name", file.name).put("file_type", file.name.substringAfterLast('.', "").lowercase())
            .put("label", call.str("label")).put("uploaded_by", call.userId())
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
            .put("content", Base64.getEncoder().encodeToString(file.bytes)))
        return Db.out(listOf(row)).getJSONObject(0).apply { remove("content") }
    }
}
