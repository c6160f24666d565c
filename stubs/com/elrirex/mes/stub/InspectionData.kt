package com.elrirex.mes.stub

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Inspection data (检验资料): list, detail (with the file categories and the record's files), save
 * (create or update), delete, upload per category, delete a file, and a file's bytes.
 * Seeded files keep their bytes under stubs/inspection/<id>.<ext>; uploaded ones in memory, held by their row.
 */
object InspectionData {
    private val uploaded = java.util.WeakHashMap<JSONObject, ByteArray>()

    fun handle(call: Call): Any? {
        if (call.resource != "inspection_data") return null
        if (call.parts.size == 1) {
            return if (call.method == "GET") Crud.list("inspection_data", call, Db.table("inspection_data").map(::withCustomer)) else save(call)
        }
        val row = Db.get("inspection_data", call.id)
        when (call.parts.getOrNull(2)) {
            null -> {}
            "file" -> return file(row, call.int("file_id"))
            "delete" -> {
                Db.table("inspection_data").remove(row)
                Db.table("inspection_files").removeIf { it.optInt("inspection_id") == row.optInt("id") }
                return JSONObject()
            }
            "upload" -> {
                val category = call.str("category")
                if (Db.table("inspection_categories").none { it.optString("key") == category }) throw Refused("资料类别不存在")
                val uploads = call.files.filter { it.field == "files[]" }.ifEmpty { throw Refused("请选择文件") }
                uploads.forEach {
                    val file = Db.insert("inspection_files", JSONObject().put("inspection_id", row.optInt("id")).put("category", category)
                        .put("original_name", it.name).put("mime", it.type).put("size", it.bytes.size)
                        .put("uploader", call.user?.optString("real_name").orEmpty()).put("created_at", now()))
                    uploaded[file] = it.bytes
                }
            }
            "delete_file" -> Db.table("inspection_files").remove(fileOf(row, call.int("file_id")))
            else -> return null
        }
        return detail(row)
    }

    /** Customer, model and report date are required; a new record gets its report no, creator and time. */
    private fun save(call: Call): JSONObject {
        val customer = Db.find("customers", call.int("customer_id")) ?: throw Refused("请选择客户")
        call.need("model", "型号")
        call.need("report_date", "报告日期")
        val row = if (call.id > 0) Db.get("inspection_data", call.id) else {
            val day = call.str("report_date").replace("-", "").take(8)
            val seq = Db.table("inspection_data").count { it.optString("report_no").startsWith("JY$day") } + 1
            Db.insert("inspection_data", JSONObject().put("report_no", "JY$day-%02d".format(seq)).put("fields", org.json.JSONArray())
                .put("creator", call.user?.optString("real_name").orEmpty()).put("created_at", now()))
        }
        row.put("customer_id", customer.optInt("id"))
        listOf("model", "steel_no", "report_date", "title", "remark").forEach { row.put(it, call.str(it).trim()) }
        return detail(row)
    }

    private fun withCustomer(row: JSONObject): JSONObject =
        JSONObject(row.toString()).put("customer_name", Db.find("customers", row.optInt("customer_id"))?.optString("name").orEmpty())

    private fun detail(row: JSONObject): JSONObject = withCustomer(row)
        .put("categories", Db.out(Db.table("inspection_categories")))
        .put("files", Db.out(Db.table("inspection_files").filter { it.optInt("inspection_id") == row.optInt("id") }.map {
            val size = it.optInt("size")
            JSONObject(it.toString()).put("size_text", if (size < 1024) "$size B" else "%.1f KB".format(size / 1024.0))
        }))

    private fun fileOf(row: JSONObject, fileId: Int): JSONObject {
        val file = Db.get("inspection_files", fileId)
        if (file.optInt("inspection_id") != row.optInt("id")) throw Refused("文件不属于该检验资料")
        return file
    }

    private fun file(row: JSONObject, fileId: Int): Raw {
        val file = fileOf(row, fileId)
        val ext = file.optString("original_name").substringAfterLast('.', "").lowercase()
        val bytes = uploaded[file] ?: InspectionData::class.java.getResource("/inspection/$fileId.$ext")?.readBytes()
            ?: throw Refused("文件不存在", 404)
        return Raw(bytes, file.optString("mime").ifEmpty { "application/octet-stream" })
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
}
