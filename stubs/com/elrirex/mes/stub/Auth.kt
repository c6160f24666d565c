/*
 * Stub of login and profile calls that keeps tokens only in an in-memory map of token to user and
 * login department. A boss without a dept_id gets need_dept and the department list instead of a
 * token. auth/me and auth/password dereference the caller with !!.
 */
package com.elrirex.mes.stub

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Login (with the department choice for bosses), logout, own profile, own password, and the options lists. */
object Auth {
    /** token -> (user id, department chosen at login) */
    private val tokens = HashMap<String, Pair<Int, Int>>()

    fun userFor(token: String?): JSONObject? = tokens[token]?.let { Db.find("users", it.first) }

    fun handle(call: Call): Any? = when (call.route) {
        "auth/login" -> login(call)
        "auth/logout" -> JSONObject().also { tokens.remove(call.token) }
        "auth/me" -> profile(call.user!!).put("dept_id", tokens[call.token]!!.second)
        "auth/password" -> password(call)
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
        tokens[token] = user.optInt("id") to dept.optInt("id")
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

    /** Own password: the old one must match; the next login takes the new one. */
    private fun password(call: Call): JSONObject {
        val user = call.user!!
        if (user.optString("password") != call.str("old_password")) throw Refused("原密码错误")
        val password = call.str("new_password")
        if (password.length < 6) throw Refused("新密码至少 6 位")
        user.put("password", password)
        return JSONObject()
    }

    private fun profile(user: JSONObject) = JSONObject()
        .put("id", user.optInt("id")).put("username", user.optString("username"))
        .put("real_name", user.optString("real_name")).put("role", user.optString("role"))
        .put("dept_id", user.optInt("dept_id")).put("is_boss", user.optInt("is_boss"))
}
