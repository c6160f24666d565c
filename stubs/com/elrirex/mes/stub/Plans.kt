package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * Production plans: one plan per work order (plan_start, plan_end and a plan status kept on the
 * order's row), listed grouped by product with the group's order count and planned quantity; save
 * checks the dates (end not before start) and the status.
 */
object Plans {
    private val statuses = setOf("pending", "in_progress", "completed", "cancelled")

    fun handle(call: Call): Any? {
        if (call.route != "plans") return null
        return if (call.method == "GET") list() else save(call)
    }

    /** The order as a plan; unplanned orders start on their creation day and end on the estimate or the due date. */
    private fun plan(order: JSONObject): JSONObject {
        val status = order.optString("plan_status").ifEmpty {
            when (order.optString("status")) {
                "in_progress" -> "in_progress"
                "completed" -> "completed"
                "cancelled", "closed" -> "cancelled"
                else -> "pending"
            }
        }
        return JSONObject()
            .put("id", order.optInt("id")).put("order_no", order.optString("order_no"))
            .put("customer_name", order.optString("customer_name")).put("product_id", order.optInt("product_id"))
            .put("product_name", order.optString("product_name")).put("model", order.optString("model"))
            .put("quantity", order.optDouble("quantity", 0.0)).put("unit", order.optString("unit"))
            .put("due_date", order.optString("due_date"))
            .put("plan_start", order.optString("plan_start").ifEmpty { order.optString("created_at").take(10) })
            .put("plan_end", order.optString("plan_end").ifEmpty { order.optString("estimate_finish").ifEmpty { order.optString("due_date") } })
            .put("status", status)
    }

    private fun list(): JSONObject {
        val groups = Db.table("work_orders").map(::plan).groupBy { it.optInt("product_id") }.toSortedMap().map { (productId, plans) ->
            JSONObject().put("key", "product-$productId")
                .put("title", plans[0].optString("product_name")).put("subtitle", plans[0].optString("model"))
                .put("order_count", plans.map { it.optInt("id") }.distinct().size)
                .put("total_qty", plans.sumOf { it.optDouble("quantity", 0.0) })
                .put("plans", JSONArray(plans.sortedBy { it.optString("plan_start") }))
        }
        return JSONObject().put("groups", JSONArray(groups))
    }

    private fun date(call: Call, key: String, what: String): LocalDate {
        val text = call.need(key, what)
        return runCatching { LocalDate.parse(text) }.getOrElse { throw Refused("${what}格式应为 yyyy-MM-dd：$text") }
    }

    private fun save(call: Call): JSONObject {
        val order = Db.get("work_orders", call.id)
        val start = date(call, "plan_start", "计划开始日期")
        val end = date(call, "plan_end", "计划结束日期")
        if (end.isBefore(start)) throw Refused("计划结束日期不能早于开始日期")
        val status = call.str("status")
        if (status !in statuses) throw Refused("未知的计划状态：$status")
        order.put("plan_start", start.toString()).put("plan_end", end.toString()).put("plan_status", status)
        return plan(order)
    }
}
