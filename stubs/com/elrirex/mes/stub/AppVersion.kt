package com.elrirex.mes.stub

import org.json.JSONObject

/** App updates: the newest row of app_versions, and its installer file. */
object AppVersion {
    fun handle(call: Call): Any? = when (call.route) {
        "app/version" -> newest().let {
            JSONObject()
                .put("version_code", it.optInt("version_code")).put("version_name", it.optString("version_name"))
                .put("notes", it.optString("notes")).put("force", it.optInt("force"))
                .put("url", StubServer.url + "/api/index.php" + "app/download&id=" + it.optInt("id"))
        }
        "app/download" -> Db.get("app_versions", call.int("id")).let { row ->
            // No real installer here: a file of the row's size, named after the version.
            val name = "elrirex-mes-" + row.optString("version_name") + ".apk"
            Raw(name.toByteArray().copyOf(row.optInt("size")), "application/vnd.android.package-archive")
        }
        else -> null
    }

    private fun newest(): JSONObject = Db.table("app_versions").maxByOrNull { it.optInt("version_code") } ?: throw Refused("暂无版本信息", 404)
}
