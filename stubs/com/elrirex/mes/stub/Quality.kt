package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Quality records: the tasks to inspect (every step of released / in-progress orders, with how
 * often each was inspected), dimension templates by model, the inspection submit (first-article or
 * process; stores the record with its dimension items) and the records list with their orders.
 */
object Quality {
    fun handle(call: Call): Any? {
        val p = call.parts
        return when {
            call.route == "templates" && call.method == "GET" -> templates(call)
            p[0] != "qc_records" -> null
            call.method == "GET" && p.size == 2 && p[1] == "tasks" -> tasks()
            call.method == "GET" && p.size == 1 -> list(call)
            call.method == "POST" && p.size == 1 -> submit(call)
            else -> null
        }
    }

    private fun orderOf(row: JSONObject) = Db.find("work_orders", row.optInt("work_order_id")) ?: JSONObject()

    private fun inspections(task: JSONObject) = Db.table("qc_records").filter { it.optInt("task_id") == task.optInt("id") }

    private fun tasks(): JSONObject {
        val rows = Db.table("tasks")
            .filter { orderOf(it).optString("status").let { s -> s == "released" || s == "in_progress" } }
            .sortedWith(compareBy({ it.optInt("work_order_id") }, { it.optInt("seq") }))
            .map { task ->
                val order = orderOf(task)
                Db.out(listOf(task)).getJSONObject(0)
                    .put("order_no", order.optString("order_no")).put("model", order.optString("model"))
                    .put("product_name", order.optString("product_name"))
                    .put("inspect_count", inspections(task).size)
                    .put("inspect_result", inspections(task).maxByOrNull { it.optInt("id") }?.optString("result").orEmpty())
            }
        return JSONObject().put("items", JSONArray(rows))
    }

    /** {items: [{name, standard, deviation}]} of the model's template, in order. */
    private fun templates(call: Call): JSONObject {
        val model = call.need("model", "型号")
        val items = Db.table("templates").filter { it.optString("model") == model }.sortedBy { it.optInt("sort") }
        return JSONObject().put("items", Db.out(items))
    }

    /** {items, total}: newest first, each with its order's number, customer, model, product and quantity. */
    private fun list(call: Call): JSONObject {
        val rows = Db.table("qc_records").map { r ->
            val order = orderOf(r)
            JSONObject(r.toString()).put("order_no", order.optString("order_no"))
                .put("customer_name", order.optString("customer_name")).put("model", order.optString("model"))
                .put("product_name", order.optString("product_name")).put("wo_qty", order.optDouble("quantity", 0.0))
        }
        return Crud.list("qc_records", call, rows)
    }

    private fun submit(call: Call): JSONObject {
        val user = call.user!!
        if (user.optString("role") !in setOf("admin", "manager", "inspector")) throw Refused("只有质检员或主管可以登记检验", 403)
        val task = Db.get("tasks", call.int("task_id"))
        val type = call.str("inspect_type").ifEmpty { "process" }
        if (type != "first" && type != "process") throw Refused("检验类型不正确")
        val check = call.num("check_qty")
        val qualified = call.num("qualified_qty")
        val defect = call.num("defect_qty")
        if (check <= 0) throw Refused("检验数量须大于 0")
        if (qualified < 0 || defect < 0 || abs(qualified + defect - check) > 1e-6) throw Refused("合格数量 + 不良数量须等于检验数量")
        val result = call.str("result")
        if (result !in setOf("pass", "rework", "scrap")) throw Refused("请选择检验结果")
        val dims = call.body.optJSONArray("dims") ?: JSONArray()
        val record = Db.insert("qc_records", JSONObject()
            .put("work_order_id", task.optInt("work_order_id")).put("task_id", task.optInt("id"))
            .put("seq", task.optInt("seq")).put("process_name", task.optString("process_name"))
            .put("inspect_type", type).put("check_qty", check).put("qualified_qty", qualified).put("defect_qty", defect)
            .put("defect_type", call.str("defect_type").trim()).put("result", result)
            .put("flaw_result", call.str("flaw_result")).put("flaw_remark", call.str("flaw_remark").trim())
            .put("inspector_id", user.optInt("id")).put("inspector_name", user.optString("real_name"))
            .put("remark", call.str("remark").trim()).put("dims", dims)
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())))
        return Db.out(listOf(record)).getJSONObject(0)
    }
}
