package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Routings: the list (keyword over name and product, each row with its steps, step count and the
 * number of work orders on it), create (POST routings) and update (PUT routings/{id}, or POST with
 * an id). A save needs a name and steps of known processes; the product is set on create, or when
 * the body names one. Detail and delete are Crud's.
 */
object Routings {
    fun handle(call: Call): Any? {
        if (call.resource != "routings") return null
        return when {
            call.method == "GET" && call.parts.size == 1 -> list(call)
            call.method == "POST" && call.parts.size == 1 -> save(call, Db.find("routings", call.id))
            call.method == "PUT" && call.parts.size == 2 -> save(call, Db.get("routings", call.id))
            else -> null
        }
    }

    private fun list(call: Call): JSONObject {
        val keyword = call.str("keyword").trim()
        val hits = Db.table("routings").filter { row -> listOf("name", "product_name", "product_model").any { row.optString(it).contains(keyword, true) } }
        val out = Crud.list("routings", call, hits)
        val items = out.getJSONArray("items")
        for (i in 0 until items.length()) {
            val row = items.getJSONObject(i)
            row.put("step_count", row.optJSONArray("steps")?.length() ?: 0)
            row.put("order_count", Db.table("work_orders").count { it.optInt("routing_id") == row.optInt("id") })
        }
        return out
    }

    private fun save(call: Call, existing: JSONObject?): JSONObject {
        val name = call.need("name", "路线名称")
        val sent = call.body.optJSONArray("steps") ?: JSONArray()
        if (sent.length() == 0) throw Refused("至少填写一道工序")
        val steps = JSONArray()
        for (i in 0 until sent.length()) {
            val step = sent.getJSONObject(i)
            val process = Db.find("processes", step.optString("process_id").toIntOrNull() ?: 0) ?: throw Refused("工序不存在")
            val inspect = step.optBoolean("require_inspect") || step.optInt("require_inspect") == 1
            steps.put(JSONObject().put("process_id", process.optInt("id")).put("process_name", process.optString("name"))
                .put("std_hours", step.optDouble("std_hours", 0.0)).put("unit_price", step.optDouble("unit_price", 0.0))
                .put("require_inspect", if (inspect) 1 else 0))
        }
        val row = existing ?: Db.insert("routings", JSONObject().put("product_id", 0).put("product_name", "").put("product_model", ""))
        if (call.body.has("product_id")) {
            val product = Db.find("products", call.int("product_id"))
            row.put("product_id", product?.optInt("id") ?: 0).put("product_name", product?.optString("name").orEmpty()).put("product_model", product?.optString("model").orEmpty())
        }
        row.put("name", name).put("remark", call.str("remark")).put("steps", steps)
        return Db.out(listOf(row)).getJSONObject(0)
    }
}
