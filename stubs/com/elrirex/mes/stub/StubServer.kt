// Stand-in for the shop's PHP server, which is not to be had here: a small working server for
// tests and the start command. It speaks the protocol exactly as data/Api.kt writes it:
//   <base>/index.php<URL-encoded route>&k=v&k=v   (the route follows index.php with nothing between)
//   token as "Authorization: Bearer" or &token=
//   replies {"": true, "data": {...}} or {"": false, "error": "..."} (the flag key is Api.kt's empty literal)
// Data lives in memory (Db), seeded from stubs/seed.json; each module's routes are one handler here.
package com.elrirex.mes.stub

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

/** A refused request: becomes {"": false, "error": message}. */
class Refused(message: String, val code: Int = 400) : Exception(message)

/** An uploaded file of a multipart request. */
class Upload(val field: String, val name: String, val type: String, val bytes: ByteArray)

/** Raw bytes to send as they are (downloads). */
class Raw(val bytes: ByteArray, val type: String = "application/octet-stream")

/** One request: route without leading "/" or "api/", e.g. "customers/5"; params and body merged in [body]. */
class Call(val method: String, val route: String, val body: JSONObject, val files: List<Upload>, val user: JSONObject?, val token: String = "") {
    val parts: List<String> = route.split('/')
    val resource: String get() = parts[0]
    /** The numeric id in the route (customers/5, customers/5/delete), or the body's id. */
    val id: Int get() = parts.getOrNull(1)?.toIntOrNull() ?: body.optInt("id", 0)
    fun str(key: String): String = if (body.isNull(key)) "" else body.optString(key)
    fun int(key: String): Int = body.optString(key).toDoubleOrNull()?.toInt() ?: 0
    fun num(key: String): Double = body.optString(key).toDoubleOrNull() ?: 0.0
    fun need(key: String, what: String): String = str(key).trim().ifEmpty { throw Refused("请填写$what") }
    fun userId(): Int = user?.optInt("id") ?: 0
}

object StubServer {
    /** Route handlers, tried in order; each returns the reply data, or null when the route is not its own. */
    private val handlers: List<(Call) -> Any?> = listOf(
        Auth::handle,
        AppVersion::handle,
        BaseData::handle,
        DataTools::handle,
        Shipments::handle,
        Drawings::handle,
        WorkOrders::handle,
        WorkOrderDrawings::handle,
        OrderImport::handle,
        Messages::handle,
        Notifications::handle,
        Boms::handle,
        Routings::handle,
        Tasks::handle,
        Products::handle,
        Materials::handle,
        Tanshan::handle,
        InspectionData::handle,
        PurchaseOrders::handle,
        Plans::handle,
        Dashboard::handle,
        Stock::handle,
        Users::handle,
        Quality::handle,
        Crud::handle,
    )
    /** Routes served without a token. */
    private val open = setOf("auth/login", "app/download")
    private var server: MockWebServer? = null

    /** Base address for the app's server setting, e.g. http://127.0.0.1:41234 */
    val url: String get() = start().let { "http://127.0.0.1:${it.port}" }

    @Synchronized
    fun start(): MockWebServer = server ?: MockWebServer().also {
        it.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = serve(request)
        }
        it.start(java.net.InetAddress.getByName("127.0.0.1"), System.getProperty("stub.port", "0").toInt())
        server = it
    }

    @Synchronized
    fun serve(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        val at = path.indexOf("index.php")
        if (at < 0) return reply(404, JSONObject().put("", false).put("error", "not found"))
        val pieces = path.substring(at + "index.php".length).split('&')
        var route = URLDecoder.decode(pieces[0], "UTF-8").trim('/')
        if (route.startsWith("api/")) route = route.removePrefix("api/")
        val body = JSONObject()
        for (p in pieces.drop(1) + request.requestUrl?.query.orEmpty().split('&')) {
            val kv = p.split('=', limit = 2)
            if (kv[0].isNotEmpty()) body.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8"))
        }
        val files = ArrayList<Upload>()
        val type = request.getHeader("Content-Type").orEmpty()
        val bytes = request.body.readByteArray()
        when {
            type.startsWith("application/json") && bytes.isNotEmpty() -> JSONObject(String(bytes)).let { j -> j.keys().forEach { body.put(it, j.get(it)) } }
            type.startsWith("application/x-www-form-urlencoded") -> String(bytes).split('&').filter { it.contains('=') }.forEach {
                val (k, v) = it.split('=', limit = 2); body.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"))
            }
            type.startsWith("multipart/") -> MultipartReader(Buffer().write(bytes), type.toMediaType().parameter("boundary")!!).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val field = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                    val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    val data = part.body.readByteArray()
                    if (name == null) body.put(field, String(data))
                    else files += Upload(field, name, part.headers["Content-Type"].orEmpty(), data)
                }
            }
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: body.optString("token")
        val user = Auth.userFor(token)
        return try {
            if (user == null && route !in open) throw Refused("未登录或登录已过期", 401)
            val call = Call(request.method.orEmpty(), route, body, files, user, token)
            when (val data = handlers.firstNotNullOfOrNull { it(call) } ?: throw Refused("未知接口：$route", 404)) {
                is MockResponse -> data
                is Raw -> MockResponse().setResponseCode(200).setHeader("Content-Type", data.type).setBody(Buffer().write(data.bytes))
                else -> reply(200, JSONObject().put("", true).put("data", data))
            }
        } catch (e: Refused) {
            reply(e.code, JSONObject().put("", false).put("error", e.message))
        }
    }

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())
}

/** In-memory tables, seeded from seed.json. */
object Db {
    val tables = HashMap<String, MutableList<JSONObject>>()
    /** The whole seed: its "tables", and what is not a table (nav, role permissions). */
    var seed = JSONObject()

    init { reset() }

    /** Back to the seed data: every test starts from it. */
    @Synchronized
    fun reset() {
        seed = JSONObject(Db::class.java.getResource("/seed.json")!!.readText())
        tables.clear()
        val seeded = seed.getJSONObject("tables")
        for (key in seeded.keys()) {
            val rows = seeded.getJSONArray(key)
            tables[key] = MutableList(rows.length()) { rows.getJSONObject(it) }
        }
    }

    fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { ArrayList() }
    fun find(name: String, id: Int): JSONObject? = table(name).firstOrNull { it.optInt("id") == id }
    fun get(name: String, id: Int): JSONObject = find(name, id) ?: throw Refused("记录不存在", 404)

    fun insert(name: String, row: JSONObject): JSONObject {
        row.put("id", (table(name).maxOfOrNull { it.optInt("id") } ?: 0) + 1)
        table(name).add(row)
        return row
    }

    /** Rows as the client sees them (no passwords). */
    fun out(rows: List<JSONObject>): JSONArray = JSONArray(rows.map { JSONObject(it.toString()).apply { remove("password") } })
}

/** Generic list / detail / create / update / delete for any table, the way the app's screens send them. */
object Crud {
    fun handle(call: Call): Any? {
        val name = call.resource
        if (name !in Db.tables) return null
        val action = call.parts.lastOrNull()
        return when {
            call.method == "DELETE" || action == "delete" -> {
                Db.get(name, call.id); Db.table(name).removeIf { it.optInt("id") == call.id }; JSONObject()
            }
            call.method == "GET" && call.parts.size == 1 -> list(name, call)
            call.method == "GET" -> Db.out(listOf(Db.get(name, call.id))).getJSONObject(0)
            else -> save(name, call)
        }
    }

    /** {items, total}, filtered by keyword over every field. */
    fun list(name: String, call: Call, rows: List<JSONObject> = Db.table(name)): JSONObject {
        val keyword = call.str("keyword").trim()
        val hits = rows.filter { row -> keyword.isEmpty() || row.keys().asSequence().any { row.optString(it).contains(keyword, true) } }
        return JSONObject().put("items", Db.out(hits.sortedByDescending { it.optInt("id") })).put("total", hits.size)
    }

    /** Creates (no id) or updates the row with the body's fields. */
    fun save(name: String, call: Call): JSONObject {
        val fields = JSONObject(call.body.toString()).apply { remove("token"); remove("id") }
        val row = if (call.id > 0) Db.get(name, call.id) else Db.insert(name, JSONObject())
        fields.keys().forEach { row.put(it, fields.get(it)) }
        return Db.out(listOf(row)).getJSONObject(0)
    }
}
