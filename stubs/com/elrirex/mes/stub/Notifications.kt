package com.elrirex.mes.stub

import org.json.JSONObject

/** The user's notifications by status (unconfirmed → confirmed → done). */
object Notifications {
    fun handle(call: Call): Any? = when (call.route) {
        "notifications" -> {
            val status = call.str("status")
            val rows = Db.table("notifications").filter { it.optInt("user_id") == call.userId() && (status.isEmpty() || it.optString("status") == status) }
            JSONObject().put("items", Db.out(rows.sortedByDescending { it.optInt("id") }))
        }
        "notifications/confirm" -> move(call, "unconfirmed", "confirmed")
        "notifications/done" -> move(call, "confirmed", "done")
        else -> null
    }

    private fun move(call: Call, from: String, to: String): JSONObject {
        val row = Db.get("notifications", call.id)
        if (row.optInt("user_id") != call.userId()) throw Refused("无权操作该通知", 403)
        if (row.optString("status") != from) throw Refused("通知状态已变更")
        return Db.out(listOf(row.put("status", to))).getJSONObject(0)
    }
}
