/*
 * Builds the JSON map of dropdown choices for new forms. load first tries the single options
 * endpoint and accepts it only if countRows finds at least one row across the fixed path list.
 * Otherwise it fetches each path on its own, keeps whatever succeeds, and throws ApiException only
 * when the combined result is still empty. countRows and describe read the same path list, so both
 * ignore keys outside it.
 */
package com.elrirex.mes.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 加载"新建表单的下拉选项"。
 *
 * 优先调 `/options`；请求失败或返回 0 条时回退到
 * 逐路径拉 `/customers`、`/products` 等，把每一个常用路径都尝试一遍，
 * 哪怕其中某几个失败也不影响其他。
 */
object OptionsLoader {

    /**
     * Shared by countRows, describe and the fallback loop, so adding a key here makes it both
     * counted and fetched.
     */
    private val fallbackPaths = listOf(
        "customers",
        "suppliers",
        "heat_suppliers",
        "products",
        "processes",
        "routings",
        "materials",
        "users",
    )

    /** 统计一份选项数据中各路径返回的总条数，用于判断拿到的是否有效数据。 */
    fun countRows(data: JSONObject): Int {
        var total = 0
        for (path in fallbackPaths) {
            // A missing key or a non-array value gives null and counts as 0, so for example 3
            // customers and no products totals 3.
            val arr = data.optJSONArray(path)
            total += arr?.length() ?: 0
        }
        return total
    }

    /** 汇总各路径条数，格式为 `path=n, ...`。 */
    fun describe(data: JSONObject): String = fallbackPaths.joinToString(", ") { path ->
        val n = data.optJSONArray(path)?.length() ?: 0
        "$path=$n"
    }

    /**
     * 返回一个 JSON 对象，按路径名（`customers`、`products` 等）存放 JSONArray；
     * 回退时只放入成功拿到的路径。
     *
     * 如果两条路径都没有数据，抛 ApiException 让上层显示错误提示。
     */
    suspend fun load(): JSONObject = withContext(Dispatchers.IO) {
        // Keeps the primary failure message, so the final error can say whether options threw or
        // only returned zero rows.
        val primaryError = StringBuilder()
        try {
            val options = Api.get("options")
            // 只有返回的数据总条数 > 0 才采信，否则转降级兜底。
            if (countRows(options) > 0) return@withContext options
        } catch (e: Throwable) {
            primaryError.append(e.message ?: "请求失败")
        }

        // 降级兜底：逐个拉取各个常用路径，各自容错。
        val result = JSONObject()
        for (path in fallbackPaths) {
            val items = try {
                // Each path has its own try, so one failure leaves the others intact. Only the
                // items array is read, and a response without one is skipped just like a failed
                // request.
                Api.get(path, mapOf("per_page" to 200)).optJSONArray("items")
            } catch (_: Throwable) {
                null
            }
            if (items != null) result.put(path, items)
        }
        val total = countRows(result)
        if (total == 0) {
            // 两条路径都没拿到任何数据：提示用户，让 UI 层弹出错误
            val hint = if (primaryError.isNotEmpty()) {
                "options 失败：$primaryError；备用接口也无数据"
            } else {
                "options 返回 0 条，备用接口也无数据"
            }
            throw ApiException(hint)
        }
        result
    }
}
