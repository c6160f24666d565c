package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Login (with the department choice for bosses), logout, own profile, and the options lists. */
object Auth {
    /** token -> user id */
    private val tokens = HashMap<String, Int>()

    fun userFor(token: String?): JSONObject? = tokens[token]?.let { Db.find("users", it) }

    fun handle(call: Call): Any? = when (call.route) {
        "auth/login" -> login(call)
        "auth/logout" -> JSONObject().also { tokens.values.remove(call.userId()) }
        "auth/me" -> profile(call.user!!)
        "options" -> JSONObject().apply {
            for (name in listOf("customers", "suppliers", "heat_suppliers", "products", "processes", "routings", "materials", "users")) {
                put(name, Db.out(Db.table(name)))
            }
        }
        else -> null
    }

    private fun login(call: Call): JSONObject {
        val user = Db.table("users").firstOrNull { it.optString("username") == call.str("username").trim() }
        if (user == null || user.optString("password") != call.str("password")) throw Refused("用户名或密码错误")
        if (user.optInt("status", 1) != 1) throw Refused("账号已停用")
        val boss = user.optInt("is_boss") == 1
        val departments = Db.out(if (boss) Db.table("departments") else listOfNotNull(Db.find("departments", user.optInt("dept_id"))))
        val deptId = call.int("dept_id")
        if (boss && deptId <= 0) return JSONObject().put("need_dept", true).put("departments", departments)
        val dept = Db.find("departments", if (boss) deptId else user.optInt("dept_id")) ?: throw Refused("部门不存在")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.optInt("id")
        val permissions = Db.seed.optJSONObject("role_permissions")?.optJSONArray(user.optString("role")) ?: JSONArray()
        return JSONObject()
            .put("token", token)
            .put("user", profile(user))
            .put("permissions", permissions)
            .put("nav", Db.seed.getJSONArray("nav"))
            .put("dept", JSONObject().put("id", dept.optInt("id")).put("name", dept.optString("name")))
            .put("departments", departments)
            .put("is_boss", boss)
    }

    private fun profile(user: JSONObject) = JSONObject()
        .put("id", user.optInt("id")).put("username", user.optString("username"))
        .put("real_name", user.optString("real_name")).put("role", user.optString("role"))
        .put("dept_id", user.optInt("dept_id")).put("is_boss", user.optInt("is_boss"))
}
