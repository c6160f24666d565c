package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Work orders: the list with progress (done / plan over the order's tasks), the detail (routings to
 * choose from, material supply, inspections, carry-overs), release and change of routing (the
 * order's tasks made from the routing's steps), close, skip inspection and accepting carry-overs.
 */
object WorkOrders {
    fun handle(call: Call): Any? {
        val p = call.parts
        return when {
            p[0] == "work_orders" && call.method == "GET" && p.size == 1 ->
                Crud.list("work_orders", call, Db.table("work_orders").map { withProgress(it) })
            p[0] == "work_orders" && call.method == "GET" && p.size == 2 -> detail(Db.get("work_orders", call.id))
            p[0] == "work_orders" && p.size == 3 && p[2] != "delete" -> when (p[2]) {
                "release" -> release(call)
                "change_routing" -> changeRouting(call)
                "close" -> close(call)
                else -> throw Refused("未知操作：${p[2]}")
            }
            p[0] == "orders" && p.size == 3 && p[2] == "skip-inspection" -> skipInspection(call)
            p[0] == "orders" && p.size == 3 && p[2] == "accept-carryover" -> acceptCarryover(call)
            else -> null
        }
    }

    private fun tasksOf(orderId: Int) = Db.table("tasks").filter { it.optInt("work_order_id") == orderId }.sortedBy { it.optInt("seq") }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

    private fun num(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    /** A copy of the row with plan_qty / done_qty summed over its tasks and progress in percent. */
    fun withProgress(row: JSONObject): JSONObject {
        val tasks = tasksOf(row.optInt("id"))
        val plan = tasks.sumOf { it.optDouble("plan_qty", 0.0) }
        val done = tasks.sumOf { it.optDouble("done_qty", 0.0) }
        return Db.out(listOf(row)).getJSONObject(0)
            .put("plan_qty", plan).put("done_qty", done)
            .put("progress", if (plan > 0) (done * 100 / plan).roundToInt() else 0)
    }

    private fun routingsFor(order: JSONObject) =
        Db.table("routings").filter { it.optInt("product_id") == 0 || it.optInt("product_id") == order.optInt("product_id") }

    private fun detail(order: JSONObject): JSONObject {
        val id = order.optInt("id")
        val status = order.optString("status")
        val skipped = order.optInt("skip_inspection") == 1
        val carries = Db.table("wip_carryovers").filter {
            it.optString("model") == order.optString("model") && it.optInt("source_order_id") != id &&
                it.optDouble("qty", 0.0) - it.optDouble("used_qty", 0.0) > 0
        }
        return withProgress(order)
            .put("can_release", status == "draft")
            .put("can_choose_routing", status == "draft" && order.optInt("routing_id") == 0)
            .put("can_skip", !skipped && (status == "released" || status == "in_progress"))
            .put("can_ship", (status == "completed" || skipped) && order.optDouble("shipped_qty", 0.0) < order.optDouble("quantity", 0.0))
            .put("can_accept_wip", status == "released" || status == "in_progress")
            .put("routings", JSONArray(routingsFor(order).map {
                JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("product_name", it.optString("product_name"))
            }))
            .put("supply", supply(order))
            .put("inspections", Db.out(Db.table("qc_records").filter { it.optInt("work_order_id") == id }.sortedBy { it.optInt("seq") }))
            .put("wip_carryovers", Db.out(carries))
    }

    /** Finished stock (less what earlier drafts of the product lock), blanks, and what that means for the order. */
    private fun supply(order: JSONObject): JSONObject {
        val product = Db.find("products", order.optInt("product_id")) ?: JSONObject()
        val qty = order.optDouble("quantity", 0.0)
        val locked = Db.table("work_orders").filter {
            it.optInt("product_id") == order.optInt("product_id") && it.optString("status") == "draft" && it.optInt("id") < order.optInt("id")
        }.sumOf { it.optDouble("quantity", 0.0) }
        val available = maxOf(0.0, product.optDouble("stock", 0.0) - locked)
        val blank = product.optDouble("blank_stock", 0.0)
        val (decision, message) = when {
            available >= qty -> "stock" to "成品库存充足，可直接用库存发货"
            available > 0 -> "stock_optional" to "成品可用 ${num(available)}，可先用库存，其余 ${num(qty - available)} 开工生产"
            blank >= qty -> "blank" to "毛坯充足，开工后按工艺路线生产"
            Db.table("purchase_orders").any { it.optInt("work_order_id") == order.optInt("id") } -> "blank" to "毛坯不足，已下采购单，待到货"
            else -> "po_missing" to "毛坯不足且未下采购单，请先采购毛坯"
        }
        return JSONObject().put("decision", decision).put("available", available).put("locked", locked)
            .put("blank", blank).put("qty", qty).put("message", message)
    }

    /** The routing the body names, refused when none or when it is another product's. */
    private fun routingFor(call: Call, order: JSONObject): JSONObject {
        val routing = Db.find("routings", call.int("routing_id")) ?: throw Refused("请选择工艺路线")
        if (routing.optInt("product_id") != 0 && routing.optInt("product_id") != order.optInt("product_id")) throw Refused("工艺路线与产品不符")
        if ((routing.optJSONArray("steps")?.length() ?: 0) == 0) throw Refused("该工艺路线没有工序")
        return routing
    }

    /** Replaces the order's tasks with one per routing step, each planned for the order's quantity. */
    private fun makeTasks(order: JSONObject, routing: JSONObject) {
        Db.table("tasks").removeIf { it.optInt("work_order_id") == order.optInt("id") }
        val steps = routing.getJSONArray("steps")
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            val inspect = step.optBoolean("require_inspect") || step.optInt("require_inspect") == 1
            Db.insert("tasks", JSONObject()
                .put("work_order_id", order.optInt("id")).put("order_no", order.optString("order_no"))
                .put("seq", i + 1).put("process_id", step.optInt("process_id"))
                .put("process_name", Db.find("processes", step.optInt("process_id"))?.optString("name") ?: step.optString("process_name"))
                .put("plan_qty", order.optDouble("quantity", 0.0)).put("done_qty", 0)
                .put("unit_price", step.optDouble("unit_price", 0.0)).put("std_hours", step.optDouble("std_hours", 0.0))
                .put("require_inspect", if (inspect) 1 else 0).put("status", "pending")
                .put("equipment_id", "").put("inspect_items", "").put("is_outsource", 0).put("outsource_supplier", "")
                .put("estimate_finish", "").put("remark", ""))
        }
        order.put("routing_id", routing.optInt("id")).put("routing_name", routing.optString("name"))
    }

    private fun release(call: Call): JSONObject {
        val order = Db.get("work_orders", call.id)
        if (order.optString("status") != "draft") throw Refused("只有草稿工单可以开工")
        makeTasks(order, routingFor(call, order))
        order.put("status", "released").put("released_at", now())
        return detail(order)
    }

    private fun changeRouting(call: Call): JSONObject {
        val order = Db.get("work_orders", call.id)
        if (order.optString("status") != "released") throw Refused("只有已下达的工单可以修改工艺路线")
        if (tasksOf(order.optInt("id")).any { it.optString("status") != "pending" || it.optDouble("done_qty", 0.0) > 0 }) {
            throw Refused("工单已开始加工，不能修改工艺路线")
        }
        makeTasks(order, routingFor(call, order))
        return detail(order)
    }

    private fun close(call: Call): JSONObject {
        val order = Db.get("work_orders", call.id)
        if (order.optString("status") != "released" && order.optString("status") != "in_progress") throw Refused("该工单不能关闭")
        order.put("status", "completed").put("closed_at", now())
        return detail(order)
    }

    private fun skipInspection(call: Call): JSONObject {
        val order = Db.get("work_orders", call.id)
        val status = order.optString("status")
        if (order.optInt("skip_inspection") == 1 || (status != "released" && status != "in_progress")) throw Refused("该工单不能免检放行")
        order.put("skip_inspection", 1)
        return detail(order)
    }

    /** Each item takes accept_qty of a carry-over; the order's steps up to the carry-over's process plan that much less. */
    private fun acceptCarryover(call: Call): JSONObject {
        val order = Db.get("work_orders", call.id)
        if (order.optString("status") != "released" && order.optString("status") != "in_progress") throw Refused("工单未开工，不能承接遗留")
        val items = call.body.optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) throw Refused("请至少选择一条遗留")
        val picks = (0 until items.length()).map { items.getJSONObject(it) }.map { item ->
            val carry = Db.find("wip_carryovers", item.optInt("carryover_id")) ?: throw Refused("遗留记录不存在")
            if (carry.optString("model") != order.optString("model") || carry.optInt("source_order_id") == order.optInt("id")) {
                throw Refused("该遗留不能由本工单承接")
            }
            val qty = item.optDouble("accept_qty", 0.0)
            if (qty <= 0 || qty > carry.optDouble("qty", 0.0) - carry.optDouble("used_qty", 0.0) + 1e-6) {
                throw Refused("承接数量须大于 0 且不超过可承接数量")
            }
            carry to qty
        }
        val tasks = tasksOf(order.optInt("id"))
        for ((carry, qty) in picks) {
            carry.put("used_qty", carry.optDouble("used_qty", 0.0) + qty)
            val upTo = tasks.firstOrNull { it.optInt("process_id") == carry.optInt("process_id") }?.optInt("seq") ?: carry.optInt("seq")
            tasks.filter { it.optInt("seq") <= upTo }.forEach { it.put("plan_qty", maxOf(0.0, it.optDouble("plan_qty", 0.0) - qty)) }
        }
        return detail(order)
    }
}
