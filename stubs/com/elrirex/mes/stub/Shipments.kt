package com.elrirex.mes.stub

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 发货: list (with item count and total), detail (lines, files), logistics, reset, cancel, upload, delete file. */
object Shipments {
    private val logistics = listOf("driver_name", "driver_phone", "plate_no", "dl_no", "vin_no", "logistic_remark")

    fun handle(call: Call): Any? {
        if (call.resource != "shipments") return null
        if (call.parts.size == 1) return Crud.list("shipments", call, Db.table("shipments").map(::summary))
        val ship = Db.get("shipments", call.id)
        val action = call.parts.getOrNull(2)
        if (action in setOf("logistics", "reset", "cancel") && ship.optString("status") == "cancelled") throw Refused("发货单已取消")
        when (action) {
            null -> {}
            "logistics" -> {
                call.need("driver_name", "司机姓名")
                call.need("plate_no", "车牌号")
                logistics.forEach { ship.put(it, call.str(it)) }
                ship.put("status", "shipped")
            }
            "reset" -> {
                logistics.forEach { ship.put(it, "") }
                ship.put("status", "unshipped")
            }
            "cancel" -> ship.put("status", "cancelled")
            "upload" -> {
                val uploads = call.files.filter { it.field == "files[]" }.ifEmpty { throw Refused("请选择文件") }
                val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
                uploads.forEach {
                    Db.insert("shipment_files", JSONObject().put("shipment_id", ship.optInt("id")).put("original_name", it.name)
                        .put("file_type", if (it.type.startsWith("video/")) "video" else "photo").put("mime", it.type).put("size", it.bytes.size)
                        .put("uploader_name", call.user?.optString("real_name").orEmpty()).put("created_at", now))
                }
            }
            "delete_file" -> {
                val file = Db.get("shipment_files", call.int("file_id"))
                if (file.optInt("shipment_id") != ship.optInt("id")) throw Refused("附件不属于该发货单")
                Db.table("shipment_files").remove(file)
            }
            else -> return null
        }
        return detail(ship)
    }

    private fun lines(id: Int) = Db.table("shipment_items").filter { it.optInt("shipment_id") == id }

    /** A shipment row with its item count and total quantity. */
    private fun summary(ship: JSONObject): JSONObject = JSONObject(ship.toString()).put("item_count", lines(ship.optInt("id")).size)
        .put("total_qty", lines(ship.optInt("id")).sumOf { it.optDouble("quantity", 0.0) })

    private fun detail(ship: JSONObject): JSONObject = summary(ship)
        .put("items", Db.out(lines(ship.optInt("id"))))
        .put("files", Db.out(Db.table("shipment_files").filter { it.optInt("shipment_id") == ship.optInt("id") }))
}
