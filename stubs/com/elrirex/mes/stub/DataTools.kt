package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject

/** Data tools: every table with its row count, a JSON dump of the chosen tables, clearing them. */
object DataTools {
    /** Tables login cannot do without (the accounts and their departments): listed, never cleared. */
    val protectedTables = setOf("users", "departments")

    fun handle(call: Call): Any? = when (call.route) {
        "data_tools/tables" -> JSONObject()
            .put("tables", JSONArray(Db.tables.keys.sorted().map { JSONObject().put("table", it).put("rows", Db.table(it).size) }))
            .put("protected", JSONArray(protectedTables.filter { it in Db.tables }.sorted()))
        "data_tools/backup" -> JSONObject().let { dump ->
            for (name in chosen(call)) dump.put(name, Db.out(Db.table(name)))
            Raw(JSONObject().put("tables", dump).toString(2).toByteArray(), "application/json")
        }
        "data_tools/clear" -> {
            val names = chosen(call)
            names.firstOrNull { it in protectedTables }?.let { throw Refused("受保护的表不能清空：$it") }
            names.forEach { Db.table(it).clear() }
            JSONObject().put("cleared", JSONArray(names))
        }
        else -> null
    }

    /** The body's "tables": at least one, each an existing table. */
    private fun chosen(call: Call): List<String> {
        val list = call.body.optJSONArray("tables") ?: JSONArray()
        val names = List(list.length()) { list.optString(it) }.distinct()
        if (names.isEmpty()) throw Refused("请选择数据表")
        names.firstOrNull { it !in Db.tables }?.let { throw Refused("数据表不存在：$it") }
        return names
    }
}
