package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * BOMs: the list (keyword over the BOM name and its product's name and model, with the product's
 * name and model and the count of material lines), the detail with its lines, save (a product, a
 * name and at least one line of an existing material with a quantity above 0; the lines replace the
 * old ones) and delete (with its lines).
 */
object Boms {
    fun handle(call: Call): Any? {
        val p = call.parts
        if (p[0] != "boms") return null
        return when {
            call.method == "GET" && p.size == 1 -> {
                val keyword = call.str("keyword").trim()
                Crud.list("boms", call, Db.table("boms").map { withProduct(it) }.filter { row ->
                    listOf("name", "product_name", "model").any { row.optString(it).contains(keyword, true) }
                })
            }
            call.method == "GET" && p.size == 2 -> withProduct(Db.get("boms", call.id)).put("items", Db.out(linesOf(call.id)))
            p.size == 3 && p[2] == "delete" -> {
                Db.get("boms", call.id)
                Db.table("boms").removeIf { it.optInt("id") == call.id }
                Db.table("bom_items").removeIf { it.optInt("bom_id") == call.id }
                JSONObject()
            }
            call.method == "POST" && p.size == 1 -> save(call)
            else -> null
        }
    }

    private fun linesOf(bomId: Int) = Db.table("bom_items").filter { it.optInt("bom_id") == bomId }

    /** A copy of the row with its product's name and model and its line count. */
    private fun withProduct(row: JSONObject): JSONObject {
        val product = Db.find("products", row.optInt("product_id")) ?: JSONObject()
        return Db.out(listOf(row)).getJSONObject(0)
            .put("product_name", product.optString("name")).put("model", product.optString("model"))
            .put("item_count", linesOf(row.optInt("id")).size)
    }

    private fun save(call: Call): JSONObject {
        Db.find("products", call.int("product_id")) ?: throw Refused("请选择产品")
        val name = call.need("name", "BOM 名称")
        val items = call.body.optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) throw Refused("请至少填写一行物料明细")
        val lines = List(items.length()) { items.getJSONObject(it) }
        for (line in lines) {
            Db.find("materials", line.optInt("material_id")) ?: throw Refused("物料不存在")
            if (line.optDouble("quantity", 0.0) <= 0) throw Refused("单件用量须大于 0")
        }
        val row = if (call.id > 0) Db.get("boms", call.id) else Db.insert("boms", JSONObject())
        row.put("product_id", call.int("product_id")).put("name", name)
            .put("status", call.int("status")).put("remark", call.str("remark"))
        val id = row.optInt("id")
        Db.table("bom_items").removeIf { it.optInt("bom_id") == id }
        for (line in lines) Db.insert("bom_items", JSONObject().put("bom_id", id).put("material_id", line.optInt("material_id"))
            .put("quantity", line.optDouble("quantity")).put("remark", line.optString("remark")))
        return withProduct(row)
    }
}
