// Replacement chat server for local runs and tests — NOT the real backend.
// One MockWebServer port (127.0.0.1) serves the HTTP API and the /ws WebSocket; all state is in memory.
package com.example.chatty.stubs

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.*
import java.util.concurrent.TimeUnit
import java.util.logging.*
import java.util.zip.*
import javax.net.ServerSocketFactory
import kotlinx.serialization.json.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*
import okio.Buffer

internal class Session(val ws: WebSocket, val user: User, val base: String, val raw: Socket?)

/** One HTTP call: path params, query, body and (for authenticated routes) the caller. */
internal class Ctx(val req: RecordedRequest, private val p: Map<String, String>, val base: String, val bytes: ByteArray) {
    lateinit var me: User
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(bytes.decodeToString()) as JsonObject }.getOrNull() ?: fail(400, "Invalid JSON body")
    }
    fun q(name: String) = req.requestUrl?.queryParameter(name)
    fun limit(def: Int, max: Int) = (q("limit")?.toIntOrNull() ?: def).coerceIn(1, max)
    operator fun get(k: String) = p.getValue(k)
}

private class Route(val method: String, val segs: List<String>, val auth: Boolean, val h: Ctx.() -> Any?)

class ChatServer(adminUsername: String, adminPassword: String) {
    internal val lock = Any()
    internal val clock = Clock()
    internal val users = LinkedHashMap<String, User>()
    internal val tokens = HashMap<String, String>()
    internal val chats = LinkedHashMap<String, Chat>()
    internal val media = HashMap<String, Media>()
    internal val stickers = ArrayList<CatalogItem>()
    internal val gifs = ArrayList<CatalogItem>()
    internal val calls = ArrayList<CallLog>()
    internal val broadcasts = LinkedHashMap<String, Broadcast>()
    internal val sessions = HashMap<String, MutableList<Session>>()
    internal val apk: ByteArray
    private val routes = ArrayList<Route>()
    private val server = MockWebServer()
    private val socketOfThread = ThreadLocal<Socket>()
    @Volatile private var baseUrl = ""

    /** The release api/app/latest offers. */
    @Volatile var latestVersionCode = 32
    @Volatile var latestVersionName = "1.0.32"

    /** "http://127.0.0.1:PORT", valid after [start]. */
    val url: String get() = baseUrl

    /** FCM tokens registered through POST api/users/fcm-token, by user id. */
    val fcmTokens: Map<String, List<String>>
        get() = synchronized(lock) { users.values.filter { it.fcm.isNotEmpty() }.associate { it.id to it.fcm.toList() } }

    init {
        mwsLogger.level = Level.WARNING
        val now = clock.now()
        User(clock.id("u"), adminUsername, adminUsername, adminPassword, "admin", "active", newSpecialId(), now).let { users[it.id] = it }
        val colors = listOf("red" to 0xE53935, "orange" to 0xFB8C00, "yellow" to 0xFDD835, "green" to 0x43A047,
            "teal" to 0x00897B, "blue" to 0x1E88E5, "purple" to 0x8E24AA, "pink" to 0xD81B60)
        for ((pack, shapes) in listOf("dots" to listOf("dot", "ring"), "blocks" to listOf("square", "diamond")))
            for (shape in shapes) for ((cn, c) in colors.take(6)) {
                val id = "st-$shape-$cn"
                stickers += CatalogItem(id, pack, "$cn $shape")
                media[id] = Media(id, "sticker", "image/png", "$id.png", shapePng(shape, c, 64), now, width = 64, height = 64)
            }
        for (shape in listOf("circle", "square", "ring", "stripes", "diamond", "dot")) for ((cn, c) in colors) {
            val id = "gif-$shape-$cn"
            gifs += CatalogItem(id, "gifs", "$cn $shape")
            media[id] = Media(id, "gif", "image/png", "$id.png", shapePng(shape, c, 96), now, width = 96, height = 96)
        }
        apk = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { it.putNextEntry(ZipEntry("README.txt")); it.write("Placeholder from the local replacement server.\n".toByteArray()) }
        }.toByteArray()
        installRoutes()
    }

    fun start(port: Int = 0) {
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket(): ServerSocket = object : ServerSocket() {
                override fun accept(): Socket = object : Socket() {
                    // MockWebServer serves each connection on one thread: remember that thread's socket.
                    override fun getInputStream(): InputStream = super.getInputStream().also { socketOfThread.set(this) }
                }.also { implAccept(it) }
            }
            override fun createServerSocket(p: Int) = createServerSocket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), p)) }
            override fun createServerSocket(p: Int, b: Int) = createServerSocket(p)
            override fun createServerSocket(p: Int, b: Int, a: InetAddress?) = createServerSocket(p)
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
    }

    fun shutdown() {
        dropAllSockets()
        runCatching { server.shutdown() }
    }

    /** Abruptly closes every open WebSocket connection (clients see a failure and reconnect). */
    fun dropAllSockets() = synchronized(lock) { sessions.values.flatten() }.forEach(::kill)

    internal fun closeSockets(uid: String) = sessions[uid]?.toList()?.forEach(::kill)

    private fun kill(s: Session) {
        if (s.raw != null) runCatching { s.raw.close() } else s.ws.close(1011, "dropped")
    }

    // ---------------- HTTP ----------------

    internal fun route(method: String, path: String, auth: Boolean = true, h: Ctx.() -> Any?) {
        routes += Route(method, path.split('/').filter { it.isNotEmpty() }, auth, h)
    }

    private fun handle(req: RecordedRequest): MockResponse {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // MockWebServer keeps every request; drop them
        val base = req.getHeader("Host")?.let { "http://$it" } ?: baseUrl
        val segs = req.requestUrl?.pathSegments?.filter { it.isNotEmpty() } ?: emptyList()
        if (segs == listOf("ws")) return upgrade(req, base)
        var params: Map<String, String>? = null
        var known = false
        val r = routes.firstOrNull { r ->
            val m = HashMap<String, String>()
            val fits = r.segs.size == segs.size && segs.indices.all { i ->
                r.segs[i] == segs[i] || r.segs[i].startsWith("{").also { if (it) m[r.segs[i].trim('{', '}')] = segs[i] }
            }
            known = known || fits
            (fits && r.method == req.method).also { if (it) params = m }
        } ?: return if (known) json(405, obj("detail" to "Method not allowed")) else json(404, obj("detail" to "Not found"))
        val ctx = Ctx(req, params!!, base, req.body.readByteArray())
        return try {
            synchronized(lock) {
                if (r.auth) ctx.me = authUser(req.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim())
                when (val res = r.h(ctx)) {
                    is MockResponse -> res
                    is JsonElement -> json(200, res)
                    else -> json(200, obj("status" to "ok"))
                }
            }
        } catch (e: HttpError) {
            json(e.code, obj("detail" to e.message))
        } catch (e: Exception) {
            Logger.getLogger(ChatServer::class.java.name).log(Level.WARNING, "handler failed", e)
            json(500, obj("detail" to "Internal error: $e"))
        }
    }

    internal fun json(code: Int, e: JsonElement): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(e.toString())

    internal fun bytes(data: ByteArray, mime: String): MockResponse = MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(data))

    private fun authUser(token: String?): User {
        val u = token?.let { tokens[it] }?.let { users[it] } ?: fail(401, "Not authenticated")
        if (u.status != "active") fail(403, "Account ${u.status}")
        return u
    }

    // ---------------- WebSocket ----------------

    private fun upgrade(req: RecordedRequest, base: String): MockResponse {
        val user = try {
            synchronized(lock) { authUser(req.requestUrl?.queryParameter("token")) }
        } catch (e: HttpError) {
            return json(e.code, obj("detail" to e.message))
        }
        val raw = socketOfThread.get()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            var s: Session? = null
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                val session = Session(webSocket, user, base, raw).also { s = it }
                val list = sessions.getOrPut(user.id) { ArrayList() }
                list += session
                if (list.size == 1) presence(user)
            }
            override fun onMessage(webSocket: WebSocket, text: String) { s?.let { frame(it, text) } }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
            fun gone() = synchronized(lock) {
                val list = sessions[user.id]
                if (list != null && list.remove(s) && list.isEmpty()) {
                    sessions.remove(user.id)
                    user.lastSeen = clock.now()
                    presence(user)
                }
            }
        })
    }

    private fun presence(u: User) = emit(contactsOf(u.id) - u.id, "presence") { v, _ ->
        if (visible(u.lastSeenVis, u, v)) obj("user_id" to u.id, "is_online" to isOnline(u), "last_seen" to u.lastSeen) else null
    }

    private fun frame(s: Session, text: String) = synchronized(lock) {
        val f = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return@synchronized
        val type = f.str("type") ?: return@synchronized
        val d = f["data"] as? JsonObject ?: JsonObject(emptyMap())
        try {
            if (s.user.status != "active") fail(403, "Account ${s.user.status}")
            wsFrame(s.user, type, d)
        } catch (e: HttpError) {
            s.ws.send(obj("type" to "error", "data" to obj("detail" to e.message, "code" to e.code, "request_type" to type, "chat_id" to d.str("chat_id"))).toString())
        }
    }

    /** Sends a frame to every open socket of [to] except user [except]; [data] renders it per recipient (null = skip). */
    internal fun emit(to: Collection<String>, type: String, except: String? = null, data: (User, String) -> JsonElement?) {
        for (uid in to.toSet() - except) for (s in sessions[uid]?.toList() ?: continue) {
            s.ws.send(obj("type" to type, "data" to (data(s.user, s.base) ?: continue)).toString())
        }
    }

    // ---------------- helpers and per-viewer DTOs ----------------

    internal fun newSpecialId(): String {
        while (true) randomString(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789").let { id -> if (users.values.none { it.specialId == id }) return id }
    }

    internal fun isOnline(u: User) = sessions[u.id]?.isNotEmpty() == true
    internal fun contactsOf(uid: String) = chats.values.filter { uid in it.members }.flatMapTo(HashSet()) { it.members.keys }

    internal fun visible(setting: String, owner: User, v: User?) =
        v == null || v.id == owner.id || setting == "everyone" || (setting == "contacts" && v.id in contactsOf(owner.id))

    internal fun mediaUrl(ref: String?, base: String) = ref?.let { if (it.startsWith("http://") || it.startsWith("https://")) it else "$base/media/$it" }

    internal fun userById(id: String) = users[id]?.takeIf { it.status != "deleted" } ?: fail(404, "User not found")

    internal fun chatOf(me: User, id: String) =
        (chats[id] ?: fail(404, "Chat not found")).also { if (me.id !in it.members) fail(403, "Not a member of this chat") }

    internal fun msgOf(c: Chat, id: String) = c.index[id] ?: fail(404, "Message not found")

    internal fun visibleMessages(c: Chat, v: User): List<Message> {
        val cleared = c.prefs(v.id).clearedAt
        return c.messages.filter { v.id !in it.hiddenFor && it.createdAt > cleared }
    }

    /** special_id is the password-reset secret: shown only to its owner and to admins. */
    internal fun userDto(u: User, v: User?, base: String): JsonObject {
        val seen = visible(u.lastSeenVis, u, v)
        return obj("id" to u.id, "username" to u.username, "display_name" to u.displayName, "role" to u.role, "status" to u.status,
            "avatar_url" to mediaUrl(u.avatar, base)?.takeIf { visible(u.photoVis, u, v) },
            "is_online" to (seen && isOnline(u)), "last_seen" to u.lastSeen?.takeIf { seen },
            "special_id" to u.specialId.takeIf { v == null || v.id == u.id || v.role == "admin" },
            "bio" to u.bio?.takeIf { visible(u.bioVis, u, v) }, "last_seen_visibility" to u.lastSeenVis,
            "profile_photo_visibility" to u.photoVis, "bio_visibility" to u.bioVis, "read_receipts_enabled" to u.readReceipts,
            "default_disappearing_timer" to u.disappearing, "created_at" to u.createdAt,
            "is_incognito" to u.incognito.takeIf { v?.id == u.id })
    }

    /** "sent", "delivered" (every other member online since), or "read" (all read it, receipts on). */
    private fun status(m: Message, c: Chat): String {
        val others = c.members.keys.filter { it != m.senderId }.mapNotNull { users[it] }
        fun read(u: User) = c.prefs(u.id).readAt >= m.createdAt
        return when {
            others.isEmpty() -> "sent"
            others.all { it.readReceipts && read(it) } -> "read"
            others.all { isOnline(it) || (it.lastSeen ?: "") >= m.createdAt || read(it) } -> "delivered"
            else -> "sent"
        }
    }

    internal fun reactionsDto(m: Message) = m.reactions.map { (uid, e) -> obj("emoji" to e, "user_id" to uid, "username" to users[uid]?.username) }

    internal fun messageDto(m: Message, v: User, base: String): JsonObject {
        val c = chats.getValue(m.chatId)
        val md = m.media?.let { media[it] }
        return obj("id" to m.id, "chat_id" to m.chatId, "sender_id" to m.senderId, "sender" to users[m.senderId]?.let { userDto(it, v, base) },
            "type" to m.type, "text" to m.text, "created_at" to m.createdAt, "edited_at" to m.editedAt, "status" to status(m, c),
            "reactions" to reactionsDto(m), "deleted" to m.deleted, "is_starred" to (v.id in m.starredBy), "is_pinned" to (c.pinned == m.id),
            "reply_to_id" to m.replyTo, "media_id" to m.media, "media_urls" to listOfNotNull(mediaUrl(m.media, base)),
            "media_mime" to (md?.mime ?: guessMime(m.media)), "media_public_id" to md?.id,
            "duration_ms" to m.durationMs, "width" to m.width, "height" to m.height)
    }

    internal fun unreadCount(c: Chat, v: User): Int {
        val p = c.prefs(v.id)
        val n = visibleMessages(c, v).count { it.senderId != v.id && !it.deleted && it.createdAt > p.readAt }
        return if (n == 0 && p.unread) 1 else n
    }

    internal fun chatDto(c: Chat, v: User, base: String): JsonObject {
        val p = c.prefs(v.id)
        val other = if (c.type == "private") c.members.keys.firstOrNull { it != v.id }?.let { users[it] } else null
        return obj("id" to c.id, "type" to c.type, "title" to (c.title ?: other?.displayName), "description" to c.description,
            "avatar_url" to (mediaUrl(c.avatar, base) ?: other?.let { userDto(it, v, base).str("avatar_url") }),
            "members" to c.members.mapNotNull { (uid, role) -> users[uid]?.let { obj("user_id" to uid, "user" to userDto(it, v, base), "role" to role) } },
            "is_pinned" to p.pinned, "is_muted" to p.muted, "is_archived" to p.archived, "is_locked" to p.locked,
            "unread_count" to unreadCount(c, v), "save_to_gallery" to p.gallery, "wallpaper" to p.wallpaper, "theme_color" to p.color,
            "only_admins_send" to c.onlyAdminsSend, "only_admins_edit_info" to c.onlyAdminsEdit, "only_admins_add_members" to c.onlyAdminsAdd,
            "pinned_message_id" to c.pinned, "last_message" to visibleMessages(c, v).lastOrNull()?.let { messageDto(it, v, base) },
            "created_at" to c.createdAt)
    }

    internal fun mediaDto(m: Media, base: String) = obj("id" to m.id, "type" to m.type, "filename" to "${m.id}.${extOf(m.mime)}",
        "original_name" to m.name, "mime_type" to m.mime, "size_bytes" to m.bytes.size, "duration_ms" to m.durationMs,
        "width" to m.width, "height" to m.height, "url" to mediaUrl(m.id, base), "created_at" to m.createdAt)

    private companion object {
        val mwsLogger: Logger = Logger.getLogger(MockWebServer::class.java.name) // strong ref keeps the level
    }
}
