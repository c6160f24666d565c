/*
 * Lenient readers over org.json. When a key is missing or JSON null, each scalar reader returns
 * its default, and o, a, objects and stringList return empty containers instead of throwing. The
 * getXxx helpers only delegate to those readers, and putAny writes a value according to its
 * runtime type.
 */
package com.elrirex.mes.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** JSON 取值助手（容错：缺字段 / 类型不符时给默认值）*/
fun JSONObject.s(key: String, default: String = ""): String =
    if (has(key) && !isNull(key)) optString(key, default) else default

/**
 * optInt also converts numeric strings, for example "12" becomes 12. A non-numeric value gives the
 * default.
 */
fun JSONObject.i(key: String, default: Int = 0): Int =
    if (has(key) && !isNull(key)) optInt(key, default) else default

fun JSONObject.d(key: String, default: Double = 0.0): Double =
    if (has(key) && !isNull(key)) optDouble(key, default) else default

/**
 * Accepts several forms: 2 gives true, 0.5 truncates to 0 and gives false, and "1" or "true" give
 * true. Any other string gives false, not the default.
 */
fun JSONObject.b(key: String, default: Boolean = false): Boolean {
    if (!has(key) || isNull(key)) return default
    val v = opt(key)
    return when (v) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v == "true"
        else -> default
    }
}

fun JSONObject.o(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject()

fun JSONObject.a(key: String): List<JSONObject> {
    val a = optJSONArray(key) ?: return emptyList()
    return a.objects()
}

fun JSONObject.getObjectList(key: String): List<JSONObject> = a(key)

fun JSONObject.getStringOrDefault(key: String, default: String = ""): String = s(key, default)

fun JSONObject.getIntOrDefault(key: String, default: Int = 0): Int = i(key, default)

/**
 * Entries that are not objects are skipped, so the list can be shorter than the array.
 */
fun JSONArray.objects(): List<JSONObject> {
    val out = ArrayList<JSONObject>(length())
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
    return out
}

fun JSONObject.stringList(key: String): List<String> {
    val a = optJSONArray(key) ?: return emptyList()
    return List(a.length()) { a.optString(it) }
}

/** 按值的类型写入 JSONObject */
@Throws(JSONException::class)
fun JSONObject.putAny(key: String, value: Any?) {
    // Null is stored as JSONObject.NULL so the key stays present. Types not listed, such as a
    // List, are stored as their toString text.
    when (value) {
        null -> put(key, JSONObject.NULL)
        is JSONObject, is JSONArray -> put(key, value)
        is Boolean -> put(key, value)
        is Int -> put(key, value)
        is Long -> put(key, value)
        is Double -> put(key, value)
        is Float -> put(key, value)
        else -> put(key, value.toString())
    }
}
