package com.elrirex.mes.data

import org.json.JSONObject

// 与 JsonExt.kt 的取值助手相同，供以函数形式调用的地方使用
fun s(row: JSONObject, key: String, default: String = ""): String = row.s(key, default)

fun d(row: JSONObject, key: String, default: Double = 0.0): Double = row.d(key, default)

fun o(row: JSONObject, key: String): JSONObject = row.o(key)

fun a(row: JSONObject, key: String): List<JSONObject> = row.a(key)

fun getObjectList(row: JSONObject, key: String): List<JSONObject> = row.a(key)

fun getStringOrDefault(row: JSONObject, key: String, default: String = ""): String = row.s(key, default)
