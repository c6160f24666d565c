package com.elrirex.mes.stub

import org.json.JSONObject

/**
 * Stock: the summary per product (finished and blank stock from products; in production = what
 * the last step of each released / in-progress order has still to finish; reserved = what the
 * orders have not shipped yet) and the ledger (stock_records, newest first, of all products or of
 * product_id). Adjusting is Products' route (products/{id}/adjust).
 */
object Stock {
    fun handle(call: Call): Any? {
        if (call.resource != "stock" || call.method != "GET") return null
        return when {
            call.parts.size == 1 -> Crud.list("products", call, Db.table("products").map { summary(it) })
            call.parts.size == 2 && call.parts[1] == "records" -> Crud.list("stock_records", call,
                Db.table("stock_records").filter { call.int("product_id") == 0 || it.optInt("product_id") == call.int("product_id") })
            else -> null
        }
    }

    private fun summary(product: JSONObject): JSONObject {
        val orders = Db.table("work_orders").filter { it.optInt("product_id") == product.optInt("id") }
        val inProduction = orders.filter { it.optString("status") == "released" || it.optString("status") == "in_progress" }.sumOf { order ->
            val last = Db.table("tasks").filter { it.optInt("work_order_id") == order.optInt("id") }.maxByOrNull { it.optInt("seq") }
            if (last == null) order.optDouble("quantity", 0.0) else maxOf(0.0, last.optDouble("plan_qty", 0.0) - last.optDouble("done_qty", 0.0))
        }
        val pending = orders.filter { it.optString("status") != "cancelled" }
            .sumOf { maxOf(0.0, it.optDouble("quantity", 0.0) - it.optDouble("shipped_qty", 0.0)) }
        return JSONObject(product.toString())
            .put("alias_model", Db.find("products", product.optInt("alias_product_id"))?.optString("model").orEmpty())
            .put("blank_model", Db.find("products", product.optInt("blank_product_id"))?.optString("model").orEmpty())
            .put("in_production", inProduction).put("pending_order", pending)
    }
}
