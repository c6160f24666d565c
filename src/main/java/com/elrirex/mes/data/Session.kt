/*
 * Keeps the signed-in user's token, server address, role, permissions, navigation JSON and
 * department in one process-wide object, mirrored to private SharedPreferences. init loads the
 * stored values once and hands the token and base URL to Api. saveLogin and saveBaseUrl also
 * update Api; updateProfile and saveDept only change fields and their stored keys. Writes are
 * silently skipped until init has run, because prefs is still null before then. logout clears
 * memory but removes only the stored token.
 */
package com.elrirex.mes.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Session {
    private const val PREF = "elrirex_mes"

    var token: String? = null
    var baseUrl: String = "https://mes.example/api"
    var userName: String = ""
    var realName: String = ""
    var role: String = ""
    /**
     * Stored as one comma-joined string; init splits it back and drops blank pieces, so an empty
     * stored value gives an empty set.
     */
    var permissions: Set<String> = emptySet()
    var userId: Int = 0
    var navJson: String = "[]"
    var deptId: Int = 1
    var deptName: String = ""
    var departmentsJson: String = "[]"
    var isBoss: Boolean = false

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Repeated calls return here, so values set in memory after the first call are not
        // overwritten by stored ones.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        token = prefs!!.getString("token", null)
        baseUrl = prefs!!.getString("base_url", baseUrl) ?: baseUrl
        // 强制 https：旧版本可能保存了 http 地址，直接改用 https。
        baseUrl = baseUrl.replace("http://mes.example", "https://mes.example")
        userId = prefs!!.getInt("user_id", 0)
        userName = prefs!!.getString("username", "") ?: ""
        realName = prefs!!.getString("real_name", "") ?: ""
        role = prefs!!.getString("role", "") ?: ""
        permissions = (prefs!!.getString("permissions", "") ?: "").split(",").filter { it.isNotBlank() }.toSet()
        navJson = prefs!!.getString("nav", "[]") ?: "[]"
        deptId = prefs!!.getInt("dept_id", 1)
        deptName = prefs!!.getString("dept_name", "") ?: ""
        departmentsJson = prefs!!.getString("departments", "[]") ?: "[]"
        isBoss = prefs!!.getBoolean("is_boss", false)
        Api.baseUrl = baseUrl
        Api.token = token
    }

    fun saveLogin(
        tokenValue: String,
        base: String,
        user: JSONObject,
        perms: List<String>,
        nav: String,
        dept: JSONObject? = null,
        departmentsJson: String = "[]",
        isBoss: Boolean = false,
    ) {
        token = tokenValue
        baseUrl = base
        userId = user.optInt("id", 0)
        userName = user.optString("username")
        realName = user.optString("real_name")
        role = user.optString("role")
        permissions = perms.toSet()
        navJson = nav
        // A dept object wins; otherwise dept_id comes from user, and it is 1 when neither has an
        // id. deptName is empty whenever no dept is passed.
        deptId = dept?.optInt("id", 1) ?: user.optInt("dept_id", 1)
        deptName = dept?.optString("name", "") ?: ""
        this.departmentsJson = departmentsJson
        this.isBoss = isBoss
        Api.baseUrl = base
        Api.token = token
        prefs?.edit()
            ?.putString("token", token)?.putString("base_url", base)
            ?.putInt("user_id", userId)?.putString("username", userName)
            ?.putString("real_name", realName)?.putString("role", role)
            ?.putString("permissions", permissions.joinToString(","))
            ?.putString("nav", nav)
            ?.putInt("dept_id", deptId)
            ?.putString("dept_name", deptName)
            ?.putString("departments", this.departmentsJson)
            ?.putBoolean("is_boss", this.isBoss)
            ?.apply()
    }

    fun saveBaseUrl(base: String) {
        baseUrl = base
        Api.baseUrl = base
        prefs?.edit()?.putString("base_url", base)?.apply()
    }

    /** 把最新的用户资料同步到本地缓存。 */
    fun updateProfile(user: JSONObject) {
        // Only id, dept_id and is_boss are guarded by has(); a missing username, real_name or role
        // becomes an empty string through optString.
        if (user.has("id")) userId = user.optInt("id", userId)
        userName = user.optString("username")
        realName = user.optString("real_name")
        role = user.optString("role")
        if (user.has("dept_id")) deptId = user.optInt("dept_id", deptId)
        // is_boss arrives as a number here, so only exactly 1 counts as true, for example 2 gives
        // false.
        if (user.has("is_boss")) isBoss = user.optInt("is_boss", 0) == 1
        // userId and deptName are not written here, so after a restart init reads the values last
        // saved by saveLogin or saveDept.
        prefs?.edit()
            ?.putString("username", userName)?.putString("real_name", realName)
            ?.putString("role", role)
            ?.putInt("dept_id", deptId)
            ?.putBoolean("is_boss", isBoss)
            ?.apply()
    }

    fun saveDept(id: Int, name: String) {
        deptId = id; deptName = name
        prefs?.edit()?.putInt("dept_id", id)?.putString("dept_name", name)?.apply()
    }

    /** 可切换的部门 (id, 名称)，来自登录时的 departments */
    fun deptOptions(): List<Pair<Int, String>> =
        JSONArray(departmentsJson).objects().map { it.i("id") to it.s("name") }

    fun logout() {
        token = null; userId = 0; userName = ""; realName = ""; role = ""; permissions = emptySet(); navJson = "[]"
        // deptId returns to 1, the same default that init and saveLogin use.
        deptId = 1; deptName = ""; departmentsJson = "[]"; isBoss = false
        Api.token = null
        // Only the token key is removed; the other stored profile values remain and init reloads
        // them next launch, while isLoggedIn stays false because the token is gone.
        prefs?.edit()?.remove("token")?.apply()
    }

    val isLoggedIn: Boolean get() = !token.isNullOrBlank()
    fun isManager(): Boolean = role == "admin" || role == "manager"
    fun isInspector(): Boolean = role == "inspector"
    fun isAdmin(): Boolean = role == "admin"
    /**
     * Admin passes every check whatever the permission set holds.
     */
    fun can(perm: String): Boolean = (role == "admin" || (permissions.contains(perm)))

    fun roleLabel(): String = when (role) {
        "admin" -> "系统管理员"
        "manager" -> "生产主管"
        "inspector" -> "检验员"
        "worker" -> "操作工"
        else -> role
    }
}
