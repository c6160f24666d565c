package com.elrirex.mes.stub

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Materials: the list (keyword over code, name, spec; demand_qty = quantity per piece of the active
 * BOMs using the material times the quantity of the released or running work orders of their
 * product), create / update (code and name needed, code unique; stock only on create, afterwards
 * only through adjust), the stock change in / out (a quantity above 0, no more out than in stock),
 * which writes one row of the materials' own ledger (table material_records: material_id,
 * material_name, type, change_qty, stock_after, remark, creator_name, created_at; no material is a
 * product, so nothing goes to the products' stock_records), and delete (refused while a BOM line
 * uses the material). Detail is Crud's.
 */
object Materials {
    private val searched = listOf("code", "name", "spec")

    fun handle(call: Call): Any? {
        if (call.resource != "materials") return null
        return when {
            call.parts.size == 1 && call.method == "GET" -> list(call)
            call.parts.size == 1 && call.method == "POST" -> save(call)
            call.parts.size == 3 && call.parts[2] == "adjust" -> adjust(call)
            call.parts.size == 3 && call.parts[2] == "delete" -> delete(call)
            else -> null
        }
    }

    private fun list(call: Call): JSONObject {
        val keyword = call.str("keyword").trim()
        val rows = Db.table("materials").filter { row -> searched.any { row.optString(it).contains(keyword, true) } }
        val out = Crud.list("materials", call, rows)
        val items = out.getJSONArray("items")
        for (k in 0 until items.length()) items.getJSONObject(k).let { it.put("demand_qty", demand(it.optInt("id"))) }
        return out
    }

    private fun demand(materialId: Int): Double = Db.table("bom_items").filter { it.optInt("material_id") == materialId }.sumOf { line ->
        val bom = Db.find("boms", line.optInt("bom_id"))?.takeIf { it.optInt("status") == 1 } ?: return@sumOf 0.0
        val open = Db.table("work_orders").filter { it.optInt("product_id") == bom.optInt("product_id") && it.optString("status") in setOf("released", "in_progress") }
        line.optDouble("quantity", 0.0) * open.sumOf { it.optDouble("quantity", 0.0) }
    }

    private fun save(call: Call): JSONObject {
        val code = call.need("code", "物料编号")
        call.need("name", "物料名称")
        if (Db.table("materials").any { it.optString("code") == code && it.optInt("id") != call.id }) throw Refused("物料编号已存在")
        if (call.id > 0) call.body.put("stock", Db.get("materials", call.id).opt("stock"))
        return Crud.save("materials", call)
    }

    private fun adjust(call: Call): JSONObject {
        val row = Db.get("materials", call.id)
        val qty = call.num("change_qty")
        if (qty <= 0) throw Refused("数量无效")
        val stock = row.optDouble("stock", 0.0)
        val change = when (call.str("type")) {
            "in" -> qty
            "out" -> if (qty > stock) throw Refused("库存不足") else -qty
            else -> throw Refused("调整类型无效")
        }
        row.put("stock", stock + change)
        Db.insert("material_records", JSONObject()
            .put("material_id", row.optInt("id")).put("material_name", row.optString("name")).put("type", call.str("type"))
            .put("change_qty", change).put("stock_after", stock + change).put("remark", call.str("remark"))
            .put("creator_name", call.user?.optString("real_name").orEmpty())
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())))
        return Db.out(listOf(row)).getJSONObject(0)
    }

    private fun delete(call: Call): JSONObject {
        Db.get("materials", call.id)
        if (Db.table("bom_items").any { it.optInt("material_id") == call.id }) throw Refused("物料已被BOM使用，不能删除")
        Db.table("materials").removeIf { it.optInt("id") == call.id }
        return JSONObject()
    }
}
