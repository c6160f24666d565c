package com.elrirex.mes.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Chat: contacts and private messages (table messages), groups (chat_groups with member_ids, group_messages with
 * read_user_ids), images and voice (multipart fields image / audio), unread counts, and the WebSocket "ws" that
 * pushes {type: "chat", items: [{from_user_id, to_user_id, group_id}]} to the users a new message concerns.
 */
object Messages {
    /** Open sockets (server side) and their users. Pushes only queue a frame, so they never wait on a request. */
    val sockets = ConcurrentHashMap<WebSocket, Int>()
    /** Uploaded chat files by path. */
    private val files = ConcurrentHashMap<String, Upload>()

    fun handle(call: Call): Any? {
        val me = call.userId()
        val p = call.parts
        return when {
            call.route == "ws" -> socket(me)
            call.route == "messages" -> conversation(call)
            call.route == "messages/contacts" -> JSONObject().put("items", JSONArray(contacts(me)))
            call.route == "messages/send" -> sendPrivate(call)
            call.route == "messages/unread" ->
                JSONObject().put("count", privateTo(me).count { it.optInt("is_read") == 0 } + groupsOf(me).sumOf { unreadIn(it, me) })
            call.route == "groups" -> JSONObject().put("items", JSONArray(groupsOf(me).map { groupRow(it, me) }))
            p[0] == "groups" && p.size >= 2 -> group(call, member(call.id, me))
            p.size == 2 && (p[0] == "chat_image" || p[0] == "chat_audio") ->
                file(Db.get("messages", call.id).takeIf { it.optInt("from_user_id") == me || it.optInt("to_user_id") == me }, p[0])
            p.size == 2 && (p[0] == "group_chat_image" || p[0] == "group_chat_audio") ->
                file(Db.get("group_messages", call.id).also { member(it.optInt("group_id"), me) }, p[0])
            else -> null
        }
    }

    private fun socket(userId: Int) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets[webSocket] = userId }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    })

    private fun push(userIds: Collection<Int>, item: JSONObject) {
        val event = JSONObject().put("type", "chat").put("items", JSONArray().put(item)).toString()
        sockets.forEach { (socket, user) -> if (user in userIds) socket.send(event) }
    }

    private fun privateTo(me: Int) = Db.table("messages").filter { it.optInt("to_user_id") == me }
    private fun name(userId: Int) = Db.find("users", userId)?.optString("real_name").orEmpty()
    private fun ids(row: JSONObject, key: String) = row.optJSONArray(key)?.let { a -> List(a.length()) { a.optInt(it) } }.orEmpty()
    private fun preview(m: JSONObject?) = when {
        m == null -> ""
        m.optString("content").isNotBlank() -> m.optString("content")
        m.has("image_path") -> "[图片]"
        else -> "[语音]"
    }

    private fun contacts(me: Int) = Db.table("users").filter { it.optInt("id") != me && it.optInt("status", 1) == 1 }.map { u ->
        val peer = u.optInt("id")
        val talk = Db.table("messages").filter { between(it, me, peer) }
        JSONObject().put("id", peer).put("name", u.optString("real_name"))
            .put("unread", talk.count { it.optInt("to_user_id") == me && it.optInt("is_read") == 0 })
            .put("last_content", preview(talk.maxByOrNull { it.optInt("id") }))
    }

    private fun between(m: JSONObject, a: Int, b: Int) =
        (m.optInt("from_user_id") == a && m.optInt("to_user_id") == b) || (m.optInt("from_user_id") == b && m.optInt("to_user_id") == a)

    /** Private messages with peer_id, oldest first; the ones sent to me become read. */
    private fun conversation(call: Call): JSONObject {
        val me = call.userId()
        val peer = Db.get("users", call.int("peer_id")).optInt("id")
        val talk = Db.table("messages").filter { between(it, me, peer) }.sortedBy { it.optInt("id") }
        talk.filter { it.optInt("to_user_id") == me }.forEach { it.put("is_read", 1) }
        return JSONObject().put("items", JSONArray(talk.map { JSONObject(it.toString()).put("from_name", name(it.optInt("from_user_id"))) }))
    }

    private fun sendPrivate(call: Call): JSONObject {
        val to = Db.get("users", call.int("to_user_id")).optInt("id")
        val row = newMessage(call, "messages", JSONObject().put("to_user_id", to).put("is_read", 0))
        push(setOf(call.userId(), to), JSONObject().put("from_user_id", call.userId()).put("to_user_id", to).put("group_id", 0))
        return row
    }

    /** Text, image and/or voice; refused when all are empty. */
    private fun newMessage(call: Call, table: String, row: JSONObject): JSONObject {
        val content = call.str("content").trim()
        val image = call.files.firstOrNull { it.field == "image" }
        val audio = call.files.firstOrNull { it.field == "audio" }
        if (content.isEmpty() && image == null && audio == null) throw Refused("消息内容不能为空")
        Db.insert(table, row.put("from_user_id", call.userId()).put("content", content)
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())))
        val id = row.optInt("id")
        image?.let { files["$table/$id/image"] = it; row.put("image_path", "$table/$id/${it.name}") }
        audio?.let { files["$table/$id/audio"] = it; row.put("audio_path", "$table/$id/${it.name}").put("audio_duration", call.int("audio_duration")) }
        return JSONObject(row.toString())
    }

    private fun file(row: JSONObject?, kind: String): Raw {
        val table = if (kind.startsWith("group")) "group_messages" else "messages"
        val upload = row?.let { files["$table/${it.optInt("id")}/${if (kind.endsWith("image")) "image" else "audio"}"] }
            ?: throw Refused("文件不存在", 404)
        return Raw(upload.bytes, upload.type)
    }

    private fun groupsOf(me: Int) = Db.table("chat_groups").filter { me in ids(it, "member_ids") }
    private fun member(groupId: Int, me: Int): JSONObject =
        Db.get("chat_groups", groupId).takeIf { me in ids(it, "member_ids") } ?: throw Refused("你不是该群成员", 403)
    private fun groupMessages(groupId: Int) = Db.table("group_messages").filter { it.optInt("group_id") == groupId }.sortedBy { it.optInt("id") }
    private fun unreadIn(group: JSONObject, me: Int) = groupMessages(group.optInt("id")).count { me !in ids(it, "read_user_ids") }

    private fun groupRow(g: JSONObject, me: Int) = JSONObject().put("id", g.optInt("id")).put("name", g.optString("name"))
        .put("unread", unreadIn(g, me)).put("last_content", preview(groupMessages(g.optInt("id")).lastOrNull()))

    /** groups/{id}, groups/{id}/messages, groups/{id}/send, groups/{id}/mark_read */
    private fun group(call: Call, g: JSONObject): JSONObject {
        val me = call.userId()
        val members = ids(g, "member_ids")
        return when (call.parts.getOrNull(2)) {
            null -> JSONObject().put("id", g.optInt("id")).put("name", g.optString("name"))
                .put("members", JSONArray(members.mapNotNull { Db.find("users", it) }.map { JSONObject().put("id", it.optInt("id")).put("real_name", it.optString("real_name")) }))
            "messages" -> JSONObject().put("items", JSONArray(groupMessages(g.optInt("id")).map { m ->
                val others = members - m.optInt("from_user_id")
                val unread = others.filter { it !in ids(m, "read_user_ids") }
                JSONObject(m.toString()).put("from_name", name(m.optInt("from_user_id")))
                    .put("read_count", others.size - unread.size).put("unread_count", unread.size)
                    .put("unread_user_names", unread.joinToString("、") { name(it) })
            }))
            "send" -> newMessage(call, "group_messages", JSONObject().put("group_id", g.optInt("id")).put("read_user_ids", JSONArray().put(me)))
                .also { push(members, JSONObject().put("from_user_id", me).put("to_user_id", 0).put("group_id", g.optInt("id"))) }
            "mark_read" -> JSONObject().also {
                groupMessages(g.optInt("id")).forEach { m -> if (me !in ids(m, "read_user_ids")) m.put("read_user_ids", m.getJSONArray("read_user_ids").put(me)) }
            }
            else -> throw Refused("未知接口：${call.route}", 404)
        }
    }
}
