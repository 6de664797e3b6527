// Replacement chat server for local runs and tests — NOT the real backend.
// Message, chat and call operations shared by the HTTP routes and the WebSocket frames.
package com.example.chatty.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal val structuredTypes = setOf("poll", "event", "checklist")
private val wsTypes = setOf("message", "edit_message", "delete_message", "typing", "read", "call_offer", "call_end", "call_reject", "call_busy")

internal fun ChatServer.canSend(me: User, c: Chat) {
    if (c.type == "group" && c.onlyAdminsSend && !c.isAdmin(me.id)) fail(403, "Only admins can send messages in this chat")
    val o = if (c.type == "private") c.members.keys.firstOrNull { it != me.id }?.let { users[it] } ?: return else return
    if (o.status == "deleted") fail(403, "This account was deleted")
    if (me.id in o.blocked || o.id in me.blocked) fail(403, "Messaging is blocked between these users")
}

internal fun ChatServer.sendMessage(me: User, c: Chat, type: String?, text: String?, mediaRef: String?, replyTo: String?,
                                    durationMs: Int? = null, width: Int? = null, height: Int? = null): Message {
    canSend(me, c)
    val t = type?.trim()?.takeIf { it.isNotEmpty() && it.length <= 32 } ?: fail(400, "A valid message type is required")
    val ref = mediaRef?.trim()?.ifEmpty { null }
    val md = ref?.let { media[it] }
    if (ref != null && md == null && !ref.startsWith("http://") && !ref.startsWith("https://")) fail(404, "Media not found")
    if (text.isNullOrBlank() && ref == null) fail(400, "Message is empty")
    if (text != null && text.length > 65536) fail(413, "Message too long")
    if (replyTo != null && replyTo.isNotBlank() && c.index[replyTo] == null) fail(400, "Reply target not found")
    val body = normalize(t, text, c)
    readChat(me, c) // replying implies having read what came before
    val m = Message(clock.id("m"), c.id, me.id, t, body, clock.now())
    m.media = ref; m.replyTo = replyTo?.ifBlank { null }
    m.durationMs = durationMs ?: md?.durationMs; m.width = width ?: md?.width; m.height = height ?: md?.height
    c.messages += m; c.index[m.id] = m
    c.prefs(me.id).readAt = m.createdAt
    emit(c.members.keys, "message") { v, b -> messageDto(m, v, b) }
    return m
}

/** Polls, events and checklists carry JSON in `text`; the server assigns option/item ids and resets votes. */
private fun ChatServer.normalize(type: String, text: String?, c: Chat): String? {
    if (type !in structuredTypes) return text
    val o = runCatching { Json.parseToJsonElement(text ?: "") as JsonObject }.getOrNull() ?: fail(400, "Invalid $type payload")
    fun need(ok: Boolean) { if (!ok) fail(400, "Incomplete $type payload") }
    return when (type) {
        "poll" -> {
            val opts = o.objList("options").filter { !it.str("text").isNullOrBlank() }
            need(!o.str("question").isNullOrBlank() && opts.isNotEmpty())
            o.with("allow_multiple" to (o.bool("allow_multiple") ?: false),
                "options" to opts.mapIndexed { i, op -> op.with("id" to "o${i + 1}", "voter_ids" to emptyList<String>()) })
        }
        "event" -> {
            need(!o.str("title").isNullOrBlank())
            o.with("rsvps" to listOf("going", "maybe", "not_going").associateWith { emptyList<String>() })
        }
        else -> {
            val items = o.objList("items").filter { !it.str("text").isNullOrBlank() }
            need(!o.str("title").isNullOrBlank() && items.isNotEmpty())
            o.with("items" to items.mapIndexed { i, it ->
                checklistItem(c, "i${i + 1}", it.str("text")!!.trim(), it.str("assignee_id") ?: it.str("assigned_to"), it.str("assignee_name"))
            })
        }
    }.toString()
}

/** The assignee may be given as a member's id, username or display name. */
internal fun ChatServer.checklistItem(c: Chat, id: String, text: String, assignee: String?, name: String? = null): JsonObject {
    val a = assignee?.trim().orEmpty()
    val members = c.members.keys.mapNotNull { users[it] }
    val u = members.firstOrNull { it.id == a }
        ?: members.firstOrNull { a.isNotEmpty() && (it.username.equals(a, true) || it.displayName.equals(a, true)) }
    return obj("id" to id, "text" to text, "assignee_id" to (u?.id ?: a), "assignee_name" to (u?.displayName ?: name?.ifBlank { null } ?: a), "done" to false)
}

/** Rewrites a structured message's JSON with [f], broadcasts `message_edited` and returns the DTO for [me]. */
internal fun ChatServer.updateStructured(me: User, c: Chat, m: Message, type: String, base: String, f: (JsonObject) -> JsonObject): JsonObject {
    if (m.deleted) fail(400, "Message was deleted")
    if (m.type != type) fail(400, "Not a $type message")
    m.text = f(Json.parseToJsonElement(m.text ?: "{}") as JsonObject).toString()
    emit(c.members.keys, "message_edited") { v, b -> messageDto(m, v, b) }
    return messageDto(m, me, base)
}

internal fun ChatServer.editMessage(me: User, c: Chat, m: Message, text: String?) {
    if (m.deleted) fail(400, "Message was deleted")
    if (m.senderId != me.id) fail(403, "You can only edit your own messages")
    if (m.type in structuredTypes) fail(400, "This message type cannot be edited")
    m.text = text?.trim()?.ifEmpty { null } ?: fail(400, "Text is required")
    m.editedAt = clock.now()
    emit(c.members.keys, "message_edited") { v, b -> messageDto(m, v, b) }
}

/** scope "me" hides the message for [me]; "everyone" blanks it for all. Returns false if nothing changed. */
internal fun ChatServer.deleteMessage(me: User, c: Chat, m: Message, scope: String): Boolean {
    val data = obj("chat_id" to c.id, "message_id" to m.id)
    when (scope) {
        "me" -> if (m.hiddenFor.add(me.id)) emit(listOf(me.id), "message_deleted") { _, _ -> data } else return false
        "everyone" -> {
            if (m.deleted) return false
            if (m.senderId != me.id && !(c.type == "group" && c.isAdmin(me.id))) fail(403, "You can only delete your own messages")
            m.deleted = true; m.text = null; m.media = null; m.durationMs = null; m.width = null; m.height = null
            m.reactions.clear()
            if (c.pinned == m.id) {
                c.pinned = null
                emit(c.members.keys, "message_pinned") { _, _ -> obj("chat_id" to c.id) }
            }
            emit(c.members.keys, "message_deleted") { _, _ -> data }
        }
        else -> fail(400, "scope must be 'everyone' or 'me'")
    }
    return true
}

internal fun ChatServer.toggleReaction(me: User, c: Chat, m: Message, emoji: String?) {
    if (m.deleted) fail(400, "Message was deleted")
    val pair = me.id to (emoji?.trim()?.takeIf { it.isNotEmpty() && it.length <= 32 } ?: fail(400, "emoji is required"))
    if (!m.reactions.remove(pair)) m.reactions += pair
    emit(c.members.keys, "message_reaction") { _, _ -> obj("chat_id" to c.id, "message_id" to m.id, "reactions" to reactionsDto(m)) }
}

/** Marks the chat read for [me] and relays `read` (only to [me] when its read receipts are off). */
internal fun ChatServer.readChat(me: User, c: Chat) {
    val p = c.prefs(me.id)
    val ids = visibleMessages(c, me).filter { it.senderId != me.id && !it.deleted && it.createdAt > p.readAt }.map { it.id }
    p.readAt = clock.now(); p.unread = false
    if (ids.isNotEmpty()) emit(if (me.readReceipts) c.members.keys else listOf(me.id), "read") { _, _ ->
        obj("chat_id" to c.id, "user_id" to me.id, "read_message_ids" to ids, "last_read_message_id" to ids.last(), "status" to "read")
    }
}

/** Finds or creates the private chat of [a] and [b]; a new one is announced with `chat_created`. */
internal fun ChatServer.privateChat(a: User, b: User): Chat {
    if (a.id == b.id) fail(400, "Cannot start a chat with yourself")
    chats.values.firstOrNull { it.type == "private" && it.members.keys == setOf(a.id, b.id) }?.let { return it }
    val c = Chat(clock.id("c"), "private", null, clock.now())
    c.members[a.id] = "member"; c.members[b.id] = "member"
    chats[c.id] = c
    emit(c.members.keys, "chat_created") { v, base -> chatDto(c, v, base) }
    return c
}

internal fun ChatServer.forward(me: User, from: Chat, ids: List<String>, targets: List<String>): Int {
    val msgs = ids.map { msgOf(from, it) }.filter { !it.deleted && me.id !in it.hiddenFor }.sortedBy { it.createdAt }
    val to = targets.distinct().map { chatOf(me, it) }
    to.forEach { t -> msgs.forEach { sendMessage(me, t, it.type, it.text, it.media, null, it.durationMs, it.width, it.height) } }
    return to.size * msgs.size
}

/** One client frame from [u]. `ping`, `reaction` (the REST toggle that follows it broadcasts) and unknown types are ignored. */
internal fun ChatServer.wsFrame(u: User, type: String, d: JsonObject) {
    if (type !in wsTypes) return
    val c = chatOf(u, d.str("chat_id") ?: fail(400, "chat_id is required"))
    fun msg() = msgOf(c, d.str("message_id") ?: fail(400, "message_id is required"))
    when (type) {
        "message" -> sendMessage(u, c, d.str("type"), d.str("text"), d.str("media_id"), d.str("reply_to_id"), d.int("duration_ms"), d.int("width"), d.int("height"))
        "edit_message" -> editMessage(u, c, msg(), d.str("text"))
        "delete_message" -> deleteMessage(u, c, msg(), "everyone")
        "read" -> readChat(u, c)
        "typing" -> emit(c.members.keys, "typing", except = u.id) { _, _ ->
            obj("chat_id" to c.id, "user_id" to u.id, "username" to u.username, "is_typing" to (d.bool("is_typing") ?: true))
        }
        "call_offer" -> {
            canSend(u, c)
            val ct = d.str("call_type") ?: "audio"
            val log = calls.lastOrNull { it.chatId == c.id && it.status == "ringing" }
                ?: CallLog(clock.id("k"), c.id, u.id, ct, c.type == "group", clock.now(), c.members.keys.toSet()).also { calls += it }
            emit(c.members.keys, type, except = u.id) { _, _ ->
                d.with("chat_id" to c.id, "call_type" to ct, "caller_id" to u.id, "caller_name" to u.displayName, "is_group" to log.isGroup, "call_id" to log.id)
            }
        }
        else -> { // call_end / call_reject / call_busy
            calls.lastOrNull { it.chatId == c.id && it.status == "ringing" }?.apply {
                status = mapOf("call_end" to "ended", "call_reject" to "rejected").getOrDefault(type, "busy")
                endedAt = clock.now()
            }
            emit(c.members.keys, type) { _, _ -> d.with("chat_id" to c.id, "user_id" to u.id) }
        }
    }
}
