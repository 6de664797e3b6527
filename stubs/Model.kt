// Replacement chat server for local runs and tests — NOT the real backend.
// In-memory model, JSON helpers, clock/ids, multipart parsing and a tiny PNG encoder.
package com.example.chatty.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.json.*

internal class HttpError(val code: Int, message: String) : RuntimeException(message)

internal fun fail(code: Int, msg: String): Nothing = throw HttpError(code, msg)

private val random = SecureRandom()
internal fun randomString(len: Int, abc: String) = buildString { repeat(len) { append(abc[random.nextInt(abc.length)]) } }

/** Monotonic fixed-width UTC timestamps (microseconds) and counter ids: both sort as text. */
internal class Clock {
    private var last = 0L
    private var seq = 0L
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)

    @Synchronized fun now(): String {
        last = maxOf(System.currentTimeMillis() * 1000, last + 1)
        return fmt.format(Instant.ofEpochSecond(last / 1_000_000, last % 1_000_000 * 1000))
    }

    /** Differs per server run, so ids never repeat across runs (clients may remember ids they have seen). */
    private val run = java.util.UUID.randomUUID().toString().take(6)
    @Synchronized fun id(prefix: String) = prefix + run + (++seq).toString().padStart(10, '0')
}

internal class User(val id: String, var username: String, var displayName: String, var password: String,
                    val role: String, var status: String, var specialId: String, val createdAt: String) {
    var bio: String? = null; var avatar: String? = null; var lastSeen: String? = null
    var lastSeenVis = "everyone"; var photoVis = "everyone"; var bioVis = "everyone"
    var readReceipts = true; var disappearing = 0; var incognito = false
    val blocked = LinkedHashSet<String>(); val fcm = ArrayList<String>(); val devices = ArrayList<Device>()
}

internal class Device(val id: String, val name: String, var type: String, var active: Boolean)

/** One user's private view state of a chat. */
internal class Prefs {
    var pinned = false; var muted = false; var archived = false; var locked = false; var unread = false; var gallery = false
    var wallpaper: String? = null; var color: String? = null; var readAt = ""; var clearedAt = ""
}

internal class Chat(val id: String, val type: String, var title: String?, val createdAt: String) {
    var description: String? = null; var avatar: String? = null; var pinned: String? = null
    var onlyAdminsSend = false; var onlyAdminsEdit = false; var onlyAdminsAdd = false
    val members = LinkedHashMap<String, String>() // user id -> owner/admin/member
    val prefs = HashMap<String, Prefs>()
    val messages = ArrayList<Message>()
    val index = HashMap<String, Message>()
    fun prefs(uid: String) = prefs.getOrPut(uid) { Prefs() }
    fun isAdmin(uid: String) = members[uid] == "owner" || members[uid] == "admin"
}

internal class Message(val id: String, val chatId: String, val senderId: String, val type: String, var text: String?, val createdAt: String) {
    var editedAt: String? = null; var deleted = false; var replyTo: String? = null
    var media: String? = null // stored media id, or an absolute URL
    var durationMs: Int? = null; var width: Int? = null; var height: Int? = null
    val reactions = ArrayList<Pair<String, String>>() // user id to emoji
    val starredBy = HashSet<String>(); val hiddenFor = HashSet<String>()
}

internal class Media(val id: String, val type: String, val mime: String, val name: String?, val bytes: ByteArray,
                     val createdAt: String, val durationMs: Int? = null, val width: Int? = null, val height: Int? = null)

internal class CatalogItem(val id: String, val pack: String, val name: String)

internal class CallLog(val id: String, val chatId: String, val callerId: String, val type: String, val isGroup: Boolean,
                       val startedAt: String, val parties: Set<String>) {
    var status = "ringing"; var endedAt: String? = null
}

internal class Broadcast(val id: String, val ownerId: String, val title: String, val recipients: List<String>, val createdAt: String)

// ---- JSON helpers: null values are left out of objects ----

internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg p: Pair<String, Any?>) = j(p.toMap()) as JsonObject
internal fun JsonObject.with(vararg p: Pair<String, Any?>) = JsonObject(this + p.associate { it.first to j(it.second) })
internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
internal fun JsonObject.strList(k: String) = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
internal fun JsonObject.objList(k: String) = (this[k] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

// ---- MIME ----

private val extMime = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
    "webp" to "image/webp", "mp4" to "video/mp4", "webm" to "video/webm", "3gp" to "video/3gpp", "m4a" to "audio/mp4",
    "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "pdf" to "application/pdf", "txt" to "text/plain", "zip" to "application/zip")

internal fun guessMime(name: String?) = name?.substringBefore('?')?.substringAfterLast('.', "")?.lowercase()?.let { extMime[it] }
internal fun extOf(mime: String) = extMime.entries.firstOrNull { it.value == mime }?.key ?: "bin"
internal fun kindOf(mime: String) = when (mime.substringBefore('/')) { "image" -> "image"; "video" -> "video"; "audio" -> "voice"; else -> "document" }

// ---- multipart/form-data ----

internal class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray)

private fun ByteArray.find(pat: ByteArray, from: Int): Int {
    outer@ for (i in from..size - pat.size) {
        for (k in pat.indices) if (this[i + k] != pat[k]) continue@outer
        return i
    }
    return -1
}

internal fun parseMultipart(body: ByteArray, contentType: String?): List<Part> {
    val b = Regex("boundary=\"?([^\";]+)").find(contentType ?: "")?.groupValues?.get(1) ?: fail(400, "Expected multipart/form-data")
    val next = "\r\n--$b".toByteArray()
    val parts = ArrayList<Part>()
    var pos = body.find(next.copyOfRange(2, next.size), 0).also { if (it < 0) fail(400, "Malformed multipart body") } + next.size - 2
    while (pos + 2 <= body.size && body[pos] != '-'.code.toByte()) {
        val headEnd = body.find("\r\n\r\n".toByteArray(), pos + 2)
        val end = if (headEnd < 0) -1 else body.find(next, headEnd + 4)
        if (end < 0) fail(400, "Malformed multipart body")
        val head = String(body, pos + 2, headEnd - pos - 2, Charsets.UTF_8).split("\r\n")
        val disp = head.firstOrNull { it.startsWith("content-disposition", true) } ?: ""
        parts += Part(Regex("[; ]name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: "",
            Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1),
            head.firstOrNull { it.startsWith("content-type", true) }?.substringAfter(':')?.trim(),
            body.copyOfRange(headEnd + 4, end))
        pos = end + next.size
    }
    return parts
}

// ---- generated placeholder images (RGBA PNG) for the sticker and GIF catalogs ----

internal fun shapePng(shape: String, color: Int, size: Int): ByteArray {
    val raw = ByteArrayOutputStream()
    val c = size / 2.0
    for (y in 0 until size) {
        raw.write(0)
        for (x in 0 until size) {
            val dx = x - c + .5; val dy = y - c + .5; val r = Math.hypot(dx, dy)
            val on = when (shape) {
                "ring" -> r < c * .8 && r > c * .5
                "square" -> Math.abs(dx) < c * .7 && Math.abs(dy) < c * .7
                "diamond" -> Math.abs(dx) + Math.abs(dy) < c * .85
                "stripes" -> (x + y) / 8 % 2 == 0
                else -> r < c * .8
            }
            raw.write(color shr 16 and 255); raw.write(color shr 8 and 255); raw.write(color and 255); raw.write(if (on) 255 else 0)
        }
    }
    val out = ByteArrayOutputStream()
    val d = DataOutputStream(out)
    d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val td = type.toByteArray() + data
        d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(6).put(0).put(0).put(0).array())
    chunk("IDAT", ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
