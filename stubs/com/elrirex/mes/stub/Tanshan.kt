package com.elrirex.mes.stub

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 探伤报告: list (without the XML), upload (an XML file with its metadata), content (the XML), save metadata, delete. */
object Tanshan {
    private val fields = listOf("archive_no", "product_name", "model", "customer_name", "status", "remark")

    fun handle(call: Call): Any? {
        if (call.resource != "tanshan") return null
        val p = call.parts
        if (p.size == 1) return if (call.method == "GET") Crud.list("tanshan_reports", call, Db.table("tanshan_reports").map(::meta)) else upload(call)
        val report = Db.get("tanshan_reports", call.id)
        return when (p.getOrNull(2)) {
            null -> {
                fields.forEach { report.put(it, call.str(it)) }
                meta(report)
            }
            "content" -> Raw(report.optString("content").toByteArray(), "text/xml; charset=utf-8")
            "delete" -> {
                Db.table("tanshan_reports").remove(report)
                JSONObject()
            }
            else -> null
        }
    }

    private fun upload(call: Call): JSONObject {
        val file = call.files.firstOrNull { it.field == "file" } ?: throw Refused("请选择文件")
        if (file.bytes.isEmpty()) throw Refused("文件为空")
        if (!file.name.endsWith(".xml", ignoreCase = true)) throw Refused("只能上传 XML 文件")
        val row = JSONObject()
        fields.forEach { row.put(it, call.str(it)) }
        row.put("status", call.str("status").ifBlank { "待检" })
            .put("file_name", file.name).put("content", String(file.bytes))
            .put("uploader_name", call.user?.optString("real_name").orEmpty())
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
        return meta(Db.insert("tanshan_reports", row))
    }

    /** The report as the list and the edit reply give it: everything but the XML. */
    private fun meta(report: JSONObject): JSONObject = Db.out(listOf(report)).getJSONObject(0).apply { remove("content") }
}
