package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Employee accounts (list with department and team names; create and update by the admin, passwords
 * kept for login), departments and teams with their staff counts, and the role permissions that
 * login hands out (seed "role_permissions": role -> module keys; the catalogue is the nav).
 */
object Users {
    private val roles = listOf("admin", "manager", "inspector", "worker")

    fun handle(call: Call): Any? = when {
        call.route == "users" && call.method == "GET" -> list(call)
        call.route == "users" -> save(call)
        call.route == "departments" -> counted("departments", "dept_id", call)
        call.route == "teams" -> counted("teams", "team_id", call)
        call.route == "role_permissions" && call.method == "GET" -> permissions()
        call.route == "role_permissions" -> savePermissions(call)
        else -> null
    }

    private fun list(call: Call): JSONObject {
        val rows = Db.table("users").map { user ->
            JSONObject(user.toString())
                .put("dept_name", Db.find("departments", user.optInt("dept_id"))?.optString("name").orEmpty())
                .put("team_name", Db.find("teams", user.optInt("team_id"))?.optString("name").orEmpty())
        }
        val keyword = call.str("keyword").trim()
        return Crud.list("users", call, rows.filter { row ->
            listOf("real_name", "username", "team_name", "phone").any { row.optString(it).contains(keyword, true) }
        })
    }

    private fun save(call: Call): JSONObject {
        adminOnly(call, "员工账号")
        val username = call.need("username", "登录账号")
        call.need("real_name", "姓名")
        if (call.str("role") !in roles) throw Refused("角色不正确")
        if (Db.table("users").any { it.optString("username") == username && it.optInt("id") != call.id }) throw Refused("账号已存在")
        Db.get("departments", call.int("dept_id"))
        val teamId = call.int("team_id")
        if (teamId != 0 && Db.get("teams", teamId).optInt("dept_id") != call.int("dept_id")) throw Refused("班组不属于所选部门")
        val password = call.str("password")
        if ((call.id == 0 || password.isNotEmpty()) && password.length < 6) throw Refused("密码至少 6 位")
        val row = if (call.id > 0) Db.get("users", call.id) else Db.insert("users", JSONObject())
        row.put("username", username).put("real_name", call.str("real_name").trim()).put("role", call.str("role"))
            .put("dept_id", call.int("dept_id")).put("team_id", teamId).put("is_boss", call.int("is_boss"))
            .put("phone", call.str("phone")).put("status", call.int("status"))
        if (password.isNotEmpty()) row.put("password", password)
        return Db.out(listOf(row)).getJSONObject(0)
    }

    /** The table's list with user_count: the users whose [key] is the row's id. */
    private fun counted(table: String, key: String, call: Call) = Crud.list(table, call, Db.table(table).map { row ->
        JSONObject(row.toString()).put("user_count", Db.table("users").count { it.optInt(key) == row.optInt("id") })
    })

    private fun permissions(): JSONObject {
        val groups = Db.seed.getJSONArray("nav").let { nav ->
            JSONArray((0 until nav.length()).map { nav.getJSONObject(it) }.map { group ->
                val perms = JSONObject()
                group.getJSONArray("modules").let { m -> (0 until m.length()).forEach { perms.put(m.getJSONObject(it).getString("key"), m.getJSONObject(it).getString("label")) } }
                JSONObject().put("title", group.getString("title")).put("perms", perms)
            })
        }
        val saved = Db.seed.getJSONObject("role_permissions")
        // The admin passes every check, so only the other roles are listed.
        val permissions = JSONObject()
        for (role in roles.drop(1)) permissions.put(role, saved.optJSONArray(role) ?: JSONArray())
        return JSONObject().put("groups", groups).put("permissions", permissions)
    }

    private fun savePermissions(call: Call): JSONObject {
        adminOnly(call, "角色权限")
        val known = permissions().getJSONArray("groups").let { g -> (0 until g.length()).flatMap { g.getJSONObject(it).getJSONObject("perms").keys().asSequence().toList() } }
        val sent = call.body.optJSONObject("permissions") ?: throw Refused("请选择权限")
        val sets = sent.keys().asSequence().associateWith { role ->
            if (role !in roles) throw Refused("角色不正确")
            sent.getJSONArray(role).let { a -> (0 until a.length()).map { a.getString(it) } }
                .onEach { if (it !in known) throw Refused("未知权限：$it") }
        }
        sets.forEach { (role, keys) -> Db.seed.getJSONObject("role_permissions").put(role, JSONArray(keys)) }
        return JSONObject()
    }

    private fun adminOnly(call: Call, what: String) {
        if (call.user?.optString("role") != "admin") throw Refused("仅系统管理员可维护$what")
    }
}
