package com.elrirex.mes.stub

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The upload of an order drawing (attachments/upload with target_type "order", category
 * "drawing"), stored as a drawing of that order; Drawings lists it and serves its file.
 */
object WorkOrderDrawings {
    fun handle(call: Call): Any? = if (call.route == "attachments/upload") upload(call) else null

    private fun upload(call: Call): JSONObject {
        val file = call.files.firstOrNull() ?: throw Refused("请选择文件")
        if (call.str("target_type") != "order" || call.str("category") != "drawing") throw Refused("不支持的附件类型")
        val order = Db.get("work_orders", call.int("target_id"))
        val row = Db.insert("drawings", JSONObject()
            .put("work_order_id", order.optInt("id")).put("customer_id", order.optInt("customer_id"))
            .put("customer_name", order.optString("customer_name")).put("product_model", order.optString("model"))
            .put("file_name", file.name).put("file_type", file.name.substringAfterLast('.', "").lowercase())
            .put("label", call.str("label")).put("uploaded_by", call.userId())
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())))
        Drawings.uploaded[row] = file.bytes
        return Db.out(listOf(row)).getJSONObject(0)
    }
}
