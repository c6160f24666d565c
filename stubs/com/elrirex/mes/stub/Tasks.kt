package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Process tasks on the shop floor: my tasks (those of released / in-progress work orders that no
 * one else has started), one task, lookup by a scanned work order number ("WO250301", or
 * "WO250301-2" for its second step), start, report (writes a `reports` row and moves the task's
 * done quantity; on the order's last step the qualified pieces go into the product's stock and
 * ledger) and assign (equipment and inspection items, managers only).
 */
object Tasks {
    fun handle(call: Call): Any? {
        val p = call.parts
        return when {
            call.route == "report" && call.method == "POST" -> report(call)
            p[0] != "tasks" -> null
            call.method == "GET" && p.size == 1 -> JSONObject().put("items", JSONArray(mine(call.user!!).map { row(it, call.user) }))
            call.method == "GET" && p.size == 2 && p[1] == "scan" -> scan(call)
            call.method == "GET" && p.size == 2 -> row(Db.get("tasks", call.id), call.user!!)
            call.method == "POST" && p.size == 3 && p[2] == "start" -> start(call)
            call.method == "POST" && p.size == 3 && p[2] == "assign" -> assign(call)
            else -> null
        }
    }

    private fun now(pattern: String = "yyyy-MM-dd HH:mm:ss") = SimpleDateFormat(pattern, Locale.CHINA).format(Date())

    private fun num(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    private fun isManager(user: JSONObject) = user.optString("role") == "admin" || user.optString("role") == "manager"

    private fun orderOf(task: JSONObject) = Db.find("work_orders", task.optInt("work_order_id")) ?: JSONObject()

    private fun active(order: JSONObject) = order.optString("status") == "released" || order.optString("status") == "in_progress"

    /** Tasks of active orders, by order and step; others' started tasks only for managers. */
    private fun mine(user: JSONObject) = Db.table("tasks")
        .filter { active(orderOf(it)) && (isManager(user) || it.optInt("operator_id").let { op -> op == 0 || op == user.optInt("id") }) }
        .sortedWith(compareBy({ it.optInt("work_order_id") }, { it.optInt("seq") }))

    /** Production staff may work an unfinished in-house step of an active order that no one else has started (managers any). */
    private fun canOperate(task: JSONObject, user: JSONObject): Boolean {
        val operator = task.optInt("operator_id")
        return active(orderOf(task)) && task.optString("status") != "completed" && task.optInt("is_outsource") != 1 &&
            user.optString("role") != "inspector" && (isManager(user) || operator == 0 || operator == user.optInt("id"))
    }

    /** The task as the app shows it: with its order, equipment, inspections, my piece pay and whether I may work it. */
    private fun row(task: JSONObject, user: JSONObject): JSONObject {
        val order = orderOf(task)
        val equipment = Db.find("equipment", task.optInt("equipment_id"))
        val inspections = Db.table("qc_records").filter { it.optInt("task_id") == task.optInt("id") }.sortedBy { it.optInt("id") }
        val plan = task.optDouble("plan_qty", 0.0)
        val done = task.optDouble("done_qty", 0.0)
        return Db.out(listOf(task)).getJSONObject(0)
            .put("order_no", order.optString("order_no", task.optString("order_no")))
            .put("priority", order.optString("priority")).put("model", order.optString("model"))
            .put("product_name", order.optString("product_name")).put("customer_name", order.optString("customer_name"))
            .put("remaining_qty", maxOf(0.0, plan - done))
            .put("equipment_name", equipment?.optString("name").orEmpty()).put("shift", equipment?.optString("shift").orEmpty())
            .put("inspect_count", inspections.size).put("inspect_result", inspections.lastOrNull()?.optString("result").orEmpty())
            .put("paid_amount", Db.table("reports")
                .filter { it.optInt("task_id") == task.optInt("id") && it.optInt("user_id") == user.optInt("id") }
                .sumOf { it.optDouble("amount", 0.0) })
            .put("can_operate", canOperate(task, user))
    }

    /** {current, items}: the scanned order's steps, current being the named step or the first unfinished one. */
    private fun scan(call: Call): JSONObject {
        val code = call.need("code", "工单号").uppercase()
        val seq = Regex("(.+)-(\\d+)").matchEntire(code)
        val order = Db.table("work_orders").firstOrNull { it.optString("order_no").uppercase() == code }
            ?: seq?.let { m -> Db.table("work_orders").firstOrNull { it.optString("order_no").uppercase() == m.groupValues[1] } }
            ?: throw Refused("未找到工单：$code", 404)
        val tasks = Db.table("tasks").filter { it.optInt("work_order_id") == order.optInt("id") }.sortedBy { it.optInt("seq") }
        if (tasks.isEmpty()) throw Refused("该工单还没有工序任务")
        val current = if (order.optString("order_no").uppercase() == code) {
            tasks.firstOrNull { it.optString("status") != "completed" } ?: tasks.last()
        } else {
            tasks.firstOrNull { it.optInt("seq") == seq!!.groupValues[2].toInt() } ?: throw Refused("该工单没有第 ${seq!!.groupValues[2]} 道工序", 404)
        }
        return JSONObject().put("current", row(current, call.user!!)).put("items", JSONArray(tasks.map { row(it, call.user) }))
    }

    private fun start(call: Call): JSONObject {
        val task = Db.get("tasks", call.id)
        val user = call.user!!
        if (task.optString("status") != "pending") throw Refused("该工序已开始或已完成")
        if (!canOperate(task, user)) throw Refused("无权操作该工序")
        task.put("status", "in_progress").put("operator_id", user.optInt("id"))
            .put("operator_name", user.optString("real_name")).put("started_at", now())
        val order = orderOf(task)
        if (order.optString("status") == "released") order.put("status", "in_progress")
        return row(task, user)
    }

    /** Checks the quantities, writes the report row, adds it to the task's done quantity; finished when asked or when the plan is met. */
    private fun report(call: Call): JSONObject {
        val task = Db.get("tasks", call.int("task_id"))
        val user = call.user!!
        when (task.optString("status")) {
            "pending" -> throw Refused("请先开始该工序")
            "completed" -> throw Refused("该工序已完成")
        }
        if (!canOperate(task, user)) throw Refused("无权操作该工序")
        val qty = call.num("report_qty")
        val qualified = call.num("qualified_qty")
        val defect = call.num("defect_qty")
        if (qty <= 0) throw Refused("报工数量须大于 0")
        if (qualified < 0 || defect < 0 || abs(qualified + defect - qty) > 1e-6) throw Refused("合格数量 + 不良数量须等于报工数量")
        val remaining = task.optDouble("plan_qty", 0.0) - task.optDouble("done_qty", 0.0)
        if (qty > remaining + 1e-6 && call.int("allow_overproduce") != 1) throw Refused("报工数量超过剩余可报数量 ${num(maxOf(0.0, remaining))}")
        val order = orderOf(task)
        val report = Db.insert("reports", JSONObject()
            .put("task_id", task.optInt("id")).put("work_order_id", task.optInt("work_order_id"))
            .put("order_no", order.optString("order_no")).put("model", order.optString("model"))
            .put("product_name", order.optString("product_name"))
            .put("seq", task.optInt("seq")).put("process_name", task.optString("process_name"))
            .put("user_id", user.optInt("id")).put("user_name", user.optString("real_name"))
            .put("report_date", call.str("report_date").trim().ifEmpty { now("yyyy-MM-dd") })
            .put("report_qty", qty).put("qualified_qty", qualified).put("defect_qty", defect)
            .put("defect_reason", call.str("defect_reason").trim()).put("work_hours", call.num("work_hours"))
            .put("unit_price", task.optDouble("unit_price", 0.0)).put("amount", qualified * task.optDouble("unit_price", 0.0))
            .put("remark", call.str("remark").trim()).put("created_at", now()))
        task.put("done_qty", task.optDouble("done_qty", 0.0) + qty)
        // What passes the order's last step is finished stock.
        val last = Db.table("tasks").none { it.optInt("work_order_id") == task.optInt("work_order_id") && it.optInt("seq") > task.optInt("seq") }
        val product = Db.find("products", order.optInt("product_id"))
        if (last && product != null && qualified > 0) Products.record(product, "report", qualified, "${order.optString("order_no")} 报工入库", user)
        if (call.int("finish_task") == 1 || task.optDouble("done_qty") >= task.optDouble("plan_qty", 0.0) - 1e-6) {
            task.put("status", "completed").put("finished_at", now())
        }
        return JSONObject().put("report", Db.out(listOf(report)).getJSONObject(0)).put("task", row(task, user))
    }

    private fun assign(call: Call): JSONObject {
        val user = call.user!!
        if (!isManager(user)) throw Refused("只有主管可以派工", 403)
        val task = Db.get("tasks", call.id)
        if (task.optString("status") == "completed") throw Refused("该工序已完成")
        val equipmentId = call.int("equipment_id")
        if (equipmentId > 0 && Db.find("equipment", equipmentId) == null) throw Refused("设备不存在")
        task.put("equipment_id", if (equipmentId > 0) equipmentId else "").put("inspect_items", call.str("inspect_items").trim())
        return row(task, user)
    }
}
