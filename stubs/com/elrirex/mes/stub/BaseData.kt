package com.elrirex.mes.stub

/**
 * Customers, suppliers, heat-treatment suppliers and processes (the SimpleCrud screens): the list's
 * keyword matches code, name, contact or phone; a save needs a name. Detail and delete are Crud's.
 */
object BaseData {
    private val resources = setOf("customers", "suppliers", "heat_suppliers", "processes")
    private val searched = listOf("code", "name", "contact", "phone")

    fun handle(call: Call): Any? {
        val name = call.resource
        if (name !in resources || call.parts.size > 1) return null
        return when (call.method) {
            "GET" -> {
                val keyword = call.str("keyword").trim()
                Crud.list(name, call, Db.table(name).filter { row -> searched.any { row.optString(it).contains(keyword, true) } })
            }
            "POST" -> { call.need("name", "名称"); Crud.save(name, call) }
            else -> null
        }
    }
}
