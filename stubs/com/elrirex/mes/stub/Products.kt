package com.elrirex.mes.stub

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Products: the list (keyword over code, name, model, material; part_type filter; stock_low when
 * the stock is under min_stock), create / update (stock only on create, afterwards only through
 * adjust), and the stock adjustment, which writes one row of the stock ledger (table
 * stock_records: product_id, product_name, model, type, change_qty, stock_after, remark,
 * creator_name, created_at). Detail and delete are Crud's.
 */
object Products {
    private val searched = listOf("code", "name", "model", "material")

    fun handle(call: Call): Any? {
        if (call.resource != "products") return null
        return when {
            call.parts.size == 1 && call.method == "GET" -> list(call)
            call.parts.size == 1 && call.method == "POST" -> save(call)
            call.parts.size == 3 && call.parts[2] == "adjust" -> adjust(call)
            else -> null
        }
    }

    private fun list(call: Call): JSONObject {
        val keyword = call.str("keyword").trim()
        val partType = call.str("part_type")
        val rows = Db.table("products").filter { row ->
            (partType.isEmpty() || row.optString("part_type") == partType) &&
                searched.any { row.optString(it).contains(keyword, true) }
        }
        val out = Crud.list("products", call, rows)
        val items = out.getJSONArray("items")
        for (k in 0 until items.length()) items.getJSONObject(k).let {
            it.put("stock_low", if (it.optDouble("stock", 0.0) < it.optDouble("min_stock", 0.0)) 1 else 0)
        }
        return out
    }

    private fun save(call: Call): JSONObject {
        val code = call.need("code", "产品编号")
        call.need("name", "产品名称")
        if (Db.table("products").any { it.optString("code") == code && it.optInt("id") != call.id }) throw Refused("产品编号已存在")
        if (call.id > 0) {
            val row = Db.get("products", call.id)
            call.body.put("stock", row.opt("stock")).put("blank_stock", row.opt("blank_stock") ?: 0)
        } else {
            call.body.put("blank_stock", 0)
        }
        return Crud.save("products", call)
    }

    private fun adjust(call: Call): JSONObject {
        val row = Db.get("products", call.id)
        val type = call.str("type")
        val qty = call.num("change_qty")
        if (qty < 0 || (qty == 0.0 && type != "adjust")) throw Refused("数量无效")
        val stock = row.optDouble("stock", 0.0)
        val change = when (type) {
            "in" -> qty
            "out" -> if (qty > stock) throw Refused("库存不足") else -qty
            "adjust" -> qty - stock
            else -> throw Refused("调整类型无效")
        }
        record(row, type, change, call.str("remark"), call.user)
        return Db.out(listOf(row)).getJSONObject(0)
    }

    /** Moves the product's finished stock by [change] and writes its row of the ledger. */
    fun record(row: JSONObject, type: String, change: Double, remark: String, user: JSONObject?) {
        val stock = row.optDouble("stock", 0.0)
        row.put("stock", stock + change)
        Db.insert("stock_records", JSONObject()
            .put("product_id", row.optInt("id")).put("product_name", row.optString("name")).put("model", row.optString("model"))
            .put("type", type).put("change_qty", change).put("stock_after", stock + change).put("remark", remark)
            .put("creator_name", user?.optString("real_name").orEmpty())
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())))
    }
}
