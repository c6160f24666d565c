package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The dashboard (工作台), computed from the tables on each call: today's and this month's
 * production from the report rows (with the month's output value and the orders closed this
 * month), task and work-order counts, the logged-in user's open tasks, the active orders with
 * their progress, the products under their minimum stock and the latest reports.
 */
object Dashboard {
    fun handle(call: Call): Any? {
        if (call.route != "dashboard" || call.method != "GET") return null
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        val month = today.take(7)
        val reports = Db.table("reports")
        val orders = Db.table("work_orders")
        val active = orders.filter { it.optString("status") == "released" || it.optString("status") == "in_progress" }
        val tasks = Db.table("tasks").filter { t -> active.any { it.optInt("id") == t.optInt("work_order_id") } }
        val mine = tasks.filter { it.optString("status") != "completed" && it.optInt("operator_id") == call.userId() }
        return JSONObject()
            .put("today", production(reports.filter { it.optString("report_date").startsWith(today) }))
            .put("month", production(reports.filter { it.optString("report_date").startsWith(month) })
                .put("completed_orders", orders.count { it.optString("status") == "completed" && it.optString("closed_at").startsWith(month) }))
            .put("tasks", JSONObject()
                .put("pending", tasks.count { it.optString("status") == "pending" })
                .put("in_progress", tasks.count { it.optString("status") == "in_progress" }))
            .put("work_orders", JSONObject().put("draft", orders.count { it.optString("status") == "draft" }).put("active", active.size))
            .put("my_tasks", JSONArray(mine.map { task ->
                val order = Db.find("work_orders", task.optInt("work_order_id")) ?: JSONObject()
                Db.out(listOf(task)).getJSONObject(0).put("order_no", order.optString("order_no"))
                    .put("model", order.optString("model")).put("due_date", order.optString("due_date"))
            }))
            .put("active_orders", JSONArray(active.sortedBy { it.optString("due_date") }.map { WorkOrders.withProgress(it) }))
            .put("low_stock", Db.out(Db.table("products").filter { it.optDouble("stock", 0.0) < it.optDouble("min_stock", 0.0) }))
            .put("recent_reports", Db.out(reports.sortedByDescending { it.optInt("id") }.take(10)))
    }

    /** Sums over report rows; the defect rate in percent with one decimal (2.5 means 2.5 %). */
    private fun production(rows: List<JSONObject>): JSONObject {
        val qty = rows.sumOf { it.optDouble("report_qty", 0.0) }
        val defect = rows.sumOf { it.optDouble("defect_qty", 0.0) }
        return JSONObject().put("qty", qty).put("qualified", rows.sumOf { it.optDouble("qualified_qty", 0.0) }).put("defect", defect)
            .put("defect_rate", if (qty > 0) Math.round(defect * 1000 / qty) / 10.0 else 0.0)
            .put("amount", rows.sumOf { it.optDouble("amount", 0.0) })
    }
}
