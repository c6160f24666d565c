/*
 * Turns a work order or drawing record into a print job request. Each public builder copies
 * selected fields of its input into a flat payload object. It then passes a type tag, the record
 * id, a readable title and that payload to submit. submit wraps them into one body and posts it to
 * print_jobs/create. The server reply goes straight back to the caller, and since nothing here
 * catches, any exception from Api.post reaches the caller too.
 */
package com.elrirex.mes.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 把业务数据包装成打印任务，提交到 `print_jobs/create`，返回服务端的响应对象。
 */
object PrintJobs {

    /** 工单 + 检验记录。 */
    fun workOrder(order: JSONObject): JSONObject {
        val inspections = JSONArray()
        // Each inspection is re-keyed, for example process_name becomes process, and date keeps
        // only the first ten characters of created_at.
        order.a("inspections").forEach { i ->
            inspections.put(
                JSONObject()
                    .put("seq", i.s("seq"))
                    .put("process", i.s("process_name"))
                    .put("check_qty", i.s("check_qty"))
                    .put("qualified_qty", i.s("qualified_qty"))
                    .put("defect_qty", i.s("defect_qty"))
                    .put("result", i.s("result"))
                    .put("inspector", i.s("inspector_name"))
                    .put("date", i.s("created_at").take(10)),
            )
        }
        // Quantity and unit are joined into one string with a single space between them.
        val payload = JSONObject()
            .put("order_no", order.s("order_no"))
            .put("customer", order.s("customer_name"))
            .put("product", order.s("product_name"))
            .put("model", order.s("model"))
            .put("quantity", order.s("quantity") + " " + order.s("unit"))
            .put("due_date", order.s("due_date"))
            .put("routing", order.s("routing_name"))
            .put("remark", order.s("remark"))
            .put("inspections", inspections)
        return submit(
            "work_order",
            order.i("id"),
            "工单 " + order.s("order_no"),
            payload,
        )
    }

    /** 图纸：文件信息 + 文件下载地址。 */
    fun drawing(row: JSONObject): JSONObject {
        val id = row.i("id")
        // The payload carries a file URL built from the drawing id, not the file contents.
        val payload = JSONObject()
            .put("file_name", row.s("file_name"))
            .put("file_type", row.s("file_type"))
            .put("customer", row.s("customer_name"))
            .put("model", row.s("product_model"))
            .put("url", Api.fileUrl("drawings/$id/file"))
        return submit(
            "drawing",
            id,
            "图纸 " + row.s("file_name"),
            payload,
        )
    }

    /**
     * The type and target_id pair tells the server which kind of record the job prints.
     */
    private fun submit(type: String, targetId: Int, title: String, payload: JSONObject): JSONObject {
        val body = JSONObject()
            .put("type", type)
            .put("target_id", targetId)
            .put("title", title)
            .put("payload", payload)
        return Api.post("print_jobs/create", body)
    }
}
