package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Order import (orders/import): the text holds one order a line — 客户, 客户单号, 型号, 数量, 交期
 * [, 工艺路线[, 备注]] — split by commas (either width) or tabs; blank lines and a header line starting
 * 客户 are skipped. A line that names no routing takes routing_id, the default. Each bad line becomes a
 * problem and the rest go on: commit 0 gives the preview, commit 1 creates a draft work order per good line.
 */
object OrderImport {
    fun handle(call: Call): Any? {
        if (call.route != "orders/import") return null
        val text = call.need("text", "订单内容")
        val default = if (call.int("routing_id") > 0) Db.find("routings", call.int("routing_id")) ?: throw Refused("默认工艺路线不存在") else null
        val orders = ArrayList<JSONObject>()
        val problems = JSONArray()
        text.lines().forEachIndexed { i, line ->
            val f = line.trim('\uFEFF', ' ').split(',', '，', '\t').map { it.trim() }
            if (f.all { it.isEmpty() } || f[0] == "客户") return@forEachIndexed
            try {
                orders += order(f, default).put("line", i + 1)
            } catch (e: Refused) {
                problems.put("第${i + 1}行：${e.message}")
            }
        }
        val commit = call.int("commit") == 1
        if (commit) {
            if (orders.isEmpty()) throw Refused("没有可导入的订单")
            val day = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())
            val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
            for (o in orders) {
                val n = Db.table("work_orders").count { it.optString("order_no").startsWith("WO$day-") } + 1
                o.remove("line")
                Db.insert("work_orders", o.put("order_no", "WO$day-%02d".format(n)).put("created_at", now))
            }
        }
        return JSONObject().put("items", Db.out(orders)).put("problems", problems).put("created", if (commit) orders.size else 0)
    }

    /** One line's work order, with the fields the work-orders list and detail read; refused with the line's fault. */
    private fun order(f: List<String>, default: JSONObject?): JSONObject {
        if (f.size < 5) throw Refused("字段不足（客户, 客户单号, 型号, 数量, 交期）")
        val customer = Db.table("customers").firstOrNull { f[0] == it.optString("name") || f[0] == it.optString("code") }
            ?: throw Refused("客户不存在：${f[0]}")
        val product = Db.table("products").firstOrNull { f[2] in listOf(it.optString("model"), it.optString("name"), it.optString("code")) }
            ?: throw Refused("产品不存在：${f[2]}")
        val qty = f[3].toIntOrNull()?.takeIf { it > 0 } ?: throw Refused("数量须为正整数：${f[3]}")
        val due = try {
            LocalDate.parse(f[4].replace('/', '-'), DateTimeFormatter.ofPattern("yyyy-M-d")).toString()
        } catch (e: Exception) {
            throw Refused("交期无效：${f[4]}")
        }
        val named = f.getOrElse(5) { "" }
        val routing = if (named.isEmpty()) default else Db.table("routings").firstOrNull { it.optString("name") == named } ?: throw Refused("工艺路线不存在：$named")
        if (routing != null && routing.optInt("product_id") != 0 && routing.optInt("product_id") != product.optInt("id")) {
            throw Refused("工艺路线与产品不符：${routing.optString("name")}")
        }
        return JSONObject()
            .put("customer_id", customer.optInt("id")).put("customer_name", customer.optString("name"))
            .put("customer_order_no", f[1]).put("source_order_no", "")
            .put("product_id", product.optInt("id")).put("product_name", product.optString("name")).put("model", product.optString("model"))
            .put("quantity", qty).put("unit", product.optString("unit")).put("shipped_qty", 0)
            .put("due_date", due).put("estimate_finish", "")
            .put("routing_id", routing?.optInt("id") ?: 0).put("routing_name", routing?.optString("name").orEmpty())
            .put("remark", f.getOrElse(6) { "" }).put("priority", "normal").put("status", "draft").put("skip_inspection", 0)
    }
}
