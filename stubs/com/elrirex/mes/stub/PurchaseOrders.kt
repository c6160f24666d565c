package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 采购与热处理: the list (quantities, received, item count, linked work order), the detail with its
 * items, sending items to a heat-treatment supplier (heat_qty), heat done (heat_done_qty), heat
 * inspection of heat-treated items (qualified ones into the product's stock with a ledger row),
 * receiving heat-treated items into stock, delete (with its items). Status follows the items:
 * pending, in_progress once something went to heat treatment, completed once all is inspected.
 */
object PurchaseOrders {
    fun handle(call: Call): Any? {
        val p = call.parts
        if (p[0] != "purchase_orders") return null
        if (call.method == "GET" && p.size == 1) return Crud.list("purchase_orders", call, Db.table("purchase_orders").map(::summary))
        val order = Db.get("purchase_orders", call.id)
        when (p.getOrNull(2)) {
            null -> {}
            "heat_send" -> heatSend(call, order)
            "heat_done" -> heatDone(call, order)
            "heat_inspect" -> heatInspect(call, order)
            "receive_stock" -> receive(call, order)
            "delete" -> {
                Db.table("purchase_orders").remove(order)
                Db.table("purchase_order_items").removeIf { it.optInt("po_id") == order.optInt("id") }
                return JSONObject()
            }
            else -> throw Refused("未知操作：${p[2]}")
        }
        return summary(order).put("items", Db.out(items(order)))
    }

    private fun items(order: JSONObject) = Db.table("purchase_order_items").filter { it.optInt("po_id") == order.optInt("id") }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

    private fun num(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    /** A copy of the row with total_qty, received_qty, item_count and the linked work order's number. */
    private fun summary(order: JSONObject): JSONObject {
        val items = items(order)
        return Db.out(listOf(order)).getJSONObject(0)
            .put("total_qty", items.sumOf { it.optDouble("quantity", 0.0) })
            .put("received_qty", items.sumOf { it.optDouble("received", 0.0) })
            .put("item_count", items.size)
            .put("order_no", Db.find("work_orders", order.optInt("work_order_id"))?.optString("order_no").orEmpty())
    }

    /** The order's items that the body's item_ids name. */
    private fun picked(call: Call, order: JSONObject): List<JSONObject> {
        val ids = call.body.optJSONArray("item_ids") ?: JSONArray()
        if (ids.length() == 0) throw Refused("未选择明细")
        return List(ids.length()) { i -> items(order).firstOrNull { it.optInt("id") == ids.optInt(i) } ?: throw Refused("明细不属于该采购单") }
    }

    private fun restatus(order: JSONObject) {
        val items = items(order)
        order.put("status", when {
            items.isNotEmpty() && items.all { it.optDouble("inspected_qty", 0.0) >= it.optDouble("quantity", 0.0) } -> "completed"
            items.any { it.optDouble("heat_qty", 0.0) > 0 } -> "in_progress"
            else -> "pending"
        })
    }

    private fun heatSend(call: Call, order: JSONObject) {
        val supplier = Db.find("heat_suppliers", call.int("heat_supplier_id")) ?: throw Refused("请选择热处理厂家")
        val quantities = call.body.optJSONObject("quantities") ?: JSONObject()
        val sends = picked(call, order).map { item ->
            val remain = item.optDouble("quantity", 0.0) - item.optDouble("heat_qty", 0.0)
            val qty = quantities.optDouble(item.optInt("id").toString(), remain)
            if (qty <= 0) throw Refused("发货数量必须大于 0")
            if (qty > remain + 1e-6) throw Refused("${item.optString("product_name")} 发货数量超过待发数量 ${num(remain)}")
            item to qty
        }
        for ((item, qty) in sends) {
            item.put("heat_qty", item.optDouble("heat_qty", 0.0) + qty)
                .put("heat_supplier_id", supplier.optInt("id")).put("heat_supplier_name", supplier.optString("name"))
            Db.insert("heat_sends", JSONObject().put("po_id", order.optInt("id")).put("item_id", item.optInt("id"))
                .put("heat_supplier_id", supplier.optInt("id")).put("heat_supplier_name", supplier.optString("name"))
                .put("qty", qty).put("user_name", call.user?.optString("real_name").orEmpty()).put("created_at", now()))
        }
        restatus(order)
    }

    /** Everything sent to heat treatment is back. */
    private fun heatDone(call: Call, order: JSONObject) {
        val open = picked(call, order).filter { it.optDouble("heat_qty", 0.0) > it.optDouble("heat_done_qty", 0.0) }
        if (open.isEmpty()) throw Refused("没有在热处理中的产品")
        open.forEach { it.put("heat_done_qty", it.optDouble("heat_qty", 0.0)) }
    }

    /** Adds [qty] to the item's product stock and writes the ledger row. */
    private fun stockIn(call: Call, order: JSONObject, item: JSONObject, qty: Double, remark: String) {
        item.put("received", item.optDouble("received", 0.0) + qty)
        val product = Db.find("products", item.optInt("product_id")) ?: throw Refused("产品不存在")
        Products.record(product, "in", qty, "${order.optString("po_no")} $remark".trim(), call.user)
    }

    /** One item's inspection after heat treatment: the qualified quantity goes into stock. */
    private fun heatInspect(call: Call, order: JSONObject) {
        val item = items(order).firstOrNull { it.optInt("id") == call.int("item_id") } ?: throw Refused("明细不属于该采购单")
        val check = call.num("check_qty")
        val qualified = call.num("qualified_qty")
        val pending = item.optDouble("heat_done_qty", 0.0) - item.optDouble("inspected_qty", 0.0)
        if (check <= 0) throw Refused("检验数量必须大于 0")
        if (check > pending + 1e-6) throw Refused("检验数量超过待检数量 ${num(pending)}")
        if (qualified < 0 || qualified > check) throw Refused("合格数量须在 0 到检验数量之间")
        Db.insert("heat_inspections", JSONObject().put("po_id", order.optInt("id")).put("item_id", item.optInt("id"))
            .put("check_qty", check).put("qualified_qty", qualified)
            .put("hardness_req", call.str("hardness_req")).put("hardness_value", call.str("hardness_value"))
            .put("hardness_result", call.str("hardness_result")).put("disposition", call.str("disposition"))
            .put("remark", call.str("remark")).put("inspector_name", call.user?.optString("real_name").orEmpty()).put("created_at", now()))
        item.put("inspected_qty", item.optDouble("inspected_qty", 0.0) + check)
        if (qualified > 0) stockIn(call, order, item, qualified, call.str("remark"))
        restatus(order)
    }

    /** Heat-treated items not yet inspected go into stock as they are. */
    private fun receive(call: Call, order: JSONObject) {
        val ready = picked(call, order).map { it to it.optDouble("heat_done_qty", 0.0) - it.optDouble("inspected_qty", 0.0) }.filter { it.second > 0 }
        if (ready.isEmpty()) throw Refused("没有可入库的数量")
        for ((item, qty) in ready) {
            item.put("inspected_qty", item.optDouble("inspected_qty", 0.0) + qty)
            stockIn(call, order, item, qty, "")
        }
        restatus(order)
    }
}
