// Replacement chat server for local runs and tests — NOT the real backend.
// Chat, message, broadcast and call-log HTTP endpoints.
package com.example.chatty.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonObject

private val urlRegex = Regex("""https?://[^\s<>"']+""")
private val mediaTypes = setOf("image", "video", "gif")
private val docTypes = setOf("document", "file", "audio")

internal fun ChatServer.removeMember(c: Chat, actor: User, target: User) {
    if (c.type != "group") fail(400, "Only group members can be removed")
    val role = c.members[target.id] ?: fail(404, "User is not a member")
    if (actor.id != target.id && (!c.isAdmin(actor.id) || role == "owner" || (role == "admin" && c.members[actor.id] != "owner")))
        fail(403, "Not allowed to remove this member")
    val notify = c.members.keys.toList()
    c.members.remove(target.id); c.prefs.remove(target.id)
    emit(notify, "member_left") { _, _ -> obj("chat_id" to c.id, "user_id" to target.id) }
    if (c.members.isEmpty()) chats.remove(c.id)
    else if (role == "owner") (c.members.entries.firstOrNull { it.value == "admin" } ?: c.members.entries.first()).let {
        it.setValue("owner"); roleChanged(c, it.key, "owner")
    }
}

private fun ChatServer.roleChanged(c: Chat, uid: String, role: String) =
    emit(c.members.keys, "chat_updated") { _, _ -> obj("chat_id" to c.id, "member_role_changed" to obj("user_id" to uid, "role" to role)) }

private fun canEdit(c: Chat, me: User) {
    if (c.type != "group") fail(400, "Only group chats have editable info")
    if (c.onlyAdminsEdit && !c.isAdmin(me.id)) fail(403, "Only admins can edit this chat")
}

internal fun ChatServer.chatRoutes() {
    fun Ctx.chat() = chatOf(me, this["id"])
    fun Ctx.msg(c: Chat) = msgOf(c, this["message_id"])
    fun Ctx.mdto(m: Message) = messageDto(m, me, base)
    fun Ctx.send(c: Chat, type: String?, reply: Boolean = true) = sendMessage(me, c, type, body.str("text_body") ?: body.str("text"),
        body.str("media_id"), body.str("reply_to_id")?.takeIf { reply }, body.int("duration_ms"), body.int("width"), body.int("height"))
    fun structured(path: String, type: String, f: Ctx.(Chat, JsonObject) -> JsonObject) =
        route("POST", "api/chats/{id}/messages/{message_id}/$path") { val c = chat(); updateStructured(me, c, msg(c), type, base) { f(c, it) } }
    fun Ctx.newestFirst(f: (Message) -> Boolean) = chats.values.filter { me.id in it.members }
        .flatMap { c -> visibleMessages(c, me).filter { !it.deleted && f(it) } }.sortedByDescending { it.createdAt }
    fun Ctx.toggle(name: String, get: (Prefs) -> Boolean, set: Prefs.(Boolean) -> Unit): JsonObject {
        val p = chat().prefs(me.id)
        p.set(!get(p))
        return obj("status" to if (get(p)) name else "un$name", "is_$name" to get(p).toString())
    }

    route("GET", "api/chats/global-search") {
        val q = q("q")?.trim().orEmpty()
        j(newestFirst { q.isNotEmpty() && it.type !in structuredTypes && it.text?.contains(q, true) == true }
            .take(limit(30, 100)).map { mdto(it) })
    }
    route("GET", "api/chats/starred/vault") { j(newestFirst { me.id in it.starredBy }.map { mdto(it) }) }
    route("GET", "api/chats") {
        fun last(c: Chat) = visibleMessages(c, me).lastOrNull()?.createdAt ?: c.createdAt
        j(chats.values.filter { me.id in it.members }.sortedWith(compareByDescending<Chat> { it.prefs(me.id).pinned }.thenByDescending(::last))
            .map { chatDto(it, me, base) })
    }
    route("POST", "api/chats") {
        val ids = (body.strList("member_ids") ?: emptyList()).filter { it != me.id }.distinct()
        val others = ids.map { userById(it) }.filter { it.status == "active" }
        val c = when (body.str("type")) {
            "private" -> privateChat(me, others.singleOrNull() ?: fail(400, "A private chat needs exactly one other active member"))
            "group" -> Chat(clock.id("c"), "group", body.str("title")?.trim()?.ifEmpty { null } ?: fail(400, "A group needs a title"), clock.now()).also { c ->
                c.description = body.str("description")?.ifBlank { null }
                c.members[me.id] = "owner"
                others.forEach { c.members[it.id] = "member" }
                chats[c.id] = c
                emit(c.members.keys, "chat_created") { v, b -> chatDto(c, v, b) }
            }
            else -> fail(400, "type must be 'private' or 'group'")
        }
        chatDto(c, me, base)
    }
    route("PATCH", "api/chats/{id}") {
        val c = chat()
        canEdit(c, me)
        val title = body.str("title")?.trim()?.also { if (it.isEmpty()) fail(400, "Title cannot be empty") }
        val desc = body.str("description")
        val flags = listOf("only_admins_edit_info", "only_admins_send", "only_admins_add_members").associateWith { body.bool(it) }
        if (flags.values.any { it != null } && !c.isAdmin(me.id)) fail(403, "Only admins can change permissions")
        title?.let { c.title = it }
        desc?.let { c.description = it.ifBlank { null } }
        flags["only_admins_edit_info"]?.let { c.onlyAdminsEdit = it }
        flags["only_admins_send"]?.let { c.onlyAdminsSend = it }
        flags["only_admins_add_members"]?.let { c.onlyAdminsAdd = it }
        val event = obj("chat_id" to c.id, "title" to title, "description" to desc, *flags.toList().toTypedArray())
        emit(c.members.keys, "chat_updated") { _, _ -> event }
        chatDto(c, me, base)
    }
    route("POST", "api/chats/{id}/avatar") {
        val c = chat()
        canEdit(c, me)
        c.avatar = uploadFrom(this, "image").id
        emit(c.members.keys, "chat_updated") { _, _ -> obj("chat_id" to c.id) }
        chatDto(c, me, base)
    }

    // ---- members ----
    route("POST", "api/chats/{id}/members/{user_id}") {
        val c = chat()
        if (c.type != "group") fail(400, "Members can only be added to groups")
        if (c.onlyAdminsAdd && !c.isAdmin(me.id)) fail(403, "Only admins can add members")
        val u = userById(this["user_id"]).takeIf { it.status == "active" } ?: fail(400, "User is not active")
        if (c.members.putIfAbsent(u.id, "member") == null) {
            c.prefs(u.id).readAt = clock.now()
            emit(c.members.keys, "member_joined") { v, b -> obj("chat_id" to c.id, "user" to userDto(u, v, b)) }
            emit(listOf(u.id), "chat_created") { v, b -> chatDto(c, v, b) }
        }
    }
    route("DELETE", "api/chats/{id}/members/{user_id}") { removeMember(chat(), me, users[this["user_id"]] ?: fail(404, "User not found")) }
    route("PATCH", "api/chats/{id}/members/{user_id}/role") {
        val c = chat()
        val uid = this["user_id"]
        val role = body.str("role")?.trim()?.lowercase()?.takeIf { it in setOf("admin", "member", "owner") } ?: fail(400, "role must be admin, member or owner")
        if (c.members[me.id] != "owner") fail(403, "Only the group owner can change roles")
        if (uid !in c.members || uid == me.id) fail(400, "Not a member whose role can change")
        c.members[uid] = role
        roleChanged(c, uid, role)
        if (role == "owner") { c.members[me.id] = "admin"; roleChanged(c, me.id, "admin") }
        obj("status" to "ok", "role" to role)
    }

    // ---- messages ----
    route("GET", "api/chats/{id}/messages") {
        val before = q("before")?.ifBlank { null }
        j(visibleMessages(chat(), me).filter { before == null || it.createdAt < before }
            .takeLast(limit(50, 200)).map { mdto(it) })
    }
    route("POST", "api/chats/{id}/messages") {
        mdto(send(chat(), body.str("type")))
    }
    route("POST", "api/chats/{id}/messages/bulk") {
        val c = chat()
        val ids = body.strList("message_ids")?.distinct() ?: fail(400, "message_ids is required")
        val n = when (body.str("action")) {
            "delete_me" -> ids.count { deleteMessage(me, c, msgOf(c, it), "me") }
            "delete_everyone" -> ids.count { deleteMessage(me, c, msgOf(c, it), "everyone") }
            "star" -> ids.count { msgOf(c, it).starredBy.add(me.id) }
            "forward" -> forward(me, c, ids, body.strList("target_chat_ids") ?: fail(400, "target_chat_ids is required"))
            else -> fail(400, "action must be delete_me, delete_everyone, star or forward")
        }
        obj("status" to "ok", "count" to n.toString())
    }
    route("DELETE", "api/chats/{id}/messages/{message_id}") { val c = chat(); deleteMessage(me, c, msg(c), q("scope") ?: "everyone") }
    route("PATCH", "api/chats/{id}/messages/{message_id}") {
        val c = chat(); val m = msg(c)
        editMessage(me, c, m, body.str("text"))
        mdto(m)
    }
    route("POST", "api/chats/{id}/messages/{message_id}/reactions") {
        val c = chat(); val m = msg(c)
        toggleReaction(me, c, m, body.str("emoji"))
        j(reactionsDto(m))
    }
    route("POST", "api/chats/{id}/messages/{message_id}/star") {
        val m = msg(chat())
        if (!m.starredBy.remove(me.id)) m.starredBy += me.id.takeIf { !m.deleted } ?: fail(400, "Message was deleted")
        obj("status" to if (me.id in m.starredBy) "starred" else "unstarred")
    }
    route("POST", "api/chats/{id}/pin/{message_id}") {
        val c = chat(); val m = msg(c)
        if (c.type == "group" && c.onlyAdminsEdit && !c.isAdmin(me.id)) fail(403, "Only admins can pin messages")
        if (m.deleted) fail(400, "Message was deleted")
        c.pinned = m.id.takeIf { c.pinned != it }
        emit(c.members.keys, "message_pinned") { _, _ -> obj("chat_id" to c.id, "pinned_message_id" to c.pinned) }
        obj("status" to if (c.pinned != null) "pinned" else "unpinned", "pinned_message_id" to c.pinned)
    }
    structured("poll/vote", "poll") { _, o ->
        val chosen = body.strList("option_ids")?.distinct() ?: fail(400, "option_ids is required")
        val opts = o.objList("options")
        if (chosen.size > 1 && o.bool("allow_multiple") != true) fail(400, "This poll allows one choice")
        if (chosen.any { id -> opts.none { it.str("id") == id } }) fail(400, "Unknown option")
        o.with("options" to opts.map { op ->
            val voters = (op.strList("voter_ids") ?: emptyList()) - me.id
            op.with("voter_ids" to if (op.str("id") in chosen) voters + me.id else voters)
        })
    }
    structured("event/rsvp", "event") { _, o ->
        val status = body.str("status")?.takeIf { it in setOf("going", "maybe", "not_going", "none") } ?: fail(400, "status must be going, maybe or not_going")
        val r = o["rsvps"] as? JsonObject ?: JsonObject(emptyMap())
        o.with("rsvps" to listOf("going", "maybe", "not_going").associateWith { k ->
            ((r.strList(k) ?: emptyList()) - me.id).let { if (k == status) it + me.id else it }
        })
    }
    structured("checklist/toggle", "checklist") { _, o ->
        val itemId = body.str("item_id") ?: fail(400, "item_id is required")
        val items = o.objList("items").also { l -> if (l.none { it.str("id") == itemId }) fail(404, "Item not found") }
        o.with("items" to items.map {
            when {
                it.str("id") != itemId -> it
                it.bool("done") == true -> JsonObject(it - "completed_by" - "completed_at").with("done" to false)
                else -> it.with("done" to true, "completed_by" to me.id, "completed_at" to clock.now())
            }
        })
    }
    structured("checklist/items", "checklist") { c, o ->
        val text = body.str("text")?.trim()?.ifEmpty { null } ?: fail(400, "text is required")
        val items = o.objList("items")
        o.with("items" to items + checklistItem(c, "i${items.size + 1}", text, body.str("assignee_id")))
    }

    // ---- per-user chat state ----
    route("POST", "api/chats/{id}/archive") { toggle("archived", { it.archived }) { archived = it } }
    route("POST", "api/chats/{id}/pin-chat") { toggle("pinned", { it.pinned }) { pinned = it } }
    route("POST", "api/chats/{id}/lock") { toggle("locked", { it.locked }) { locked = it } }
    route("POST", "api/chats/{id}/unread") {
        val c = chat(); val p = c.prefs(me.id)
        if (unreadCount(c, me) > 0) readChat(me, c) else p.unread = true
        obj("status" to if (p.unread) "unread" else "read", "is_unread" to p.unread.toString())
    }
    route("PATCH", "api/chats/{id}/preferences") {
        val p = chat().prefs(me.id)
        body.bool("is_muted")?.let { p.muted = it }
        body.bool("save_to_gallery")?.let { p.gallery = it }
    }
    route("POST", "api/chats/{id}/theme") {
        val p = chat().prefs(me.id)
        if ("wallpaper" in body) p.wallpaper = body.str("wallpaper")?.ifBlank { null }
        if ("theme_color" in body) p.color = body.str("theme_color")?.ifBlank { null }
    }
    route("POST", "api/chats/{id}/clear") {
        chat().prefs(me.id).apply { clearedAt = clock.now(); readAt = clearedAt; unread = false }
        obj("status" to "cleared")
    }

    // ---- chat content views ----
    fun Ctx.content() = visibleMessages(chat(), me).filter { !it.deleted }
    route("GET", "api/chats/{id}/hub") {
        val msgs = content().asReversed()
        obj("media" to msgs.filter { it.media != null && it.type in mediaTypes }.map { mdto(it) },
            "docs" to msgs.filter { it.media != null && it.type in docTypes }.map { mdto(it) },
            "links" to msgs.filter { it.type == "text" }.mapNotNull { m ->
                urlRegex.findAll(m.text ?: "").map { it.value }.distinct().toList().ifEmpty { null }?.let { obj("message_id" to m.id, "urls" to it) }
            })
    }
    route("GET", "api/chats/{id}/media") {
        val sender = q("sender_id")?.ifBlank { null }
        j(content().filter { it.media != null && (sender == null || it.senderId == sender) }.asReversed().map { mdto(it) })
    }
    route("GET", "api/chats/{id}/export") {
        val msgs = content()
        obj("text" to msgs.joinToString("\n") { m ->
            val att = mediaUrl(m.media, base)?.let { " [${m.type}: $it]" } ?: ""
            "[${m.createdAt}] ${users[m.senderId]?.displayName}: ${m.text ?: ""}$att".trimEnd()
        }, "count" to msgs.size)
    }
    route("GET", "api/chats/{id}/storage") {
        val msgs = content()
        fun bytesOf(types: Set<String>) = msgs.filter { it.type in types }.mapNotNull { m -> m.media?.let { media[it] } }.distinct().sumOf { it.bytes.size.toLong() }
        val mediaBytes = bytesOf(mediaTypes + "voice" + "sticker")
        val fileBytes = bytesOf(docTypes)
        val textBytes = msgs.sumOf { (it.text ?: "").encodeToByteArray().size.toLong() }
        obj("message_count" to msgs.size, "image_count" to msgs.count { it.type == "image" || it.type == "gif" },
            "voice_count" to msgs.count { it.type == "voice" }, "document_count" to msgs.count { it.type in docTypes },
            "total_bytes" to mediaBytes + fileBytes + textBytes, "media_bytes" to mediaBytes, "files_bytes" to fileBytes, "messages_bytes" to textBytes)
    }

    // ---- call log (filled from call_offer / call_end / call_reject / call_busy frames) ----
    route("GET", "api/calls") {
        j(calls.filter { me.id in it.parties }.asReversed().take(limit(100, 500)).map { k ->
            val out = k.callerId == me.id
            val peer = if (!out) users[k.callerId] else if (!k.isGroup) k.parties.firstOrNull { it != me.id }?.let { users[it] } else null
            val secs = k.endedAt?.takeIf { k.status == "ended" }?.let { Instant.parse(it).epochSecond - Instant.parse(k.startedAt).epochSecond } ?: 0
            obj("id" to k.id, "chat_id" to k.chatId, "call_type" to k.type, "status" to k.status, "is_group" to k.isGroup,
                "direction" to if (out) "outgoing" else "incoming", "duration_seconds" to secs, "started_at" to k.startedAt,
                "ended_at" to k.endedAt, "peer" to peer?.let { userDto(it, me, base) })
        })
    }

    // ---- broadcast lists ----
    fun bdto(b: Broadcast) = obj("id" to b.id, "owner_id" to b.ownerId, "title" to b.title, "recipient_ids" to b.recipients, "created_at" to b.createdAt)
    fun Ctx.list() = broadcasts[this["id"]]?.takeIf { it.ownerId == me.id } ?: fail(404, "Broadcast list not found")
    route("GET", "api/broadcasts") { j(broadcasts.values.filter { it.ownerId == me.id }.map(::bdto)) }
    route("POST", "api/broadcasts") {
        val title = body.str("title")?.trim()?.ifEmpty { null } ?: fail(400, "title is required")
        val ids = (body.strList("recipient_ids") ?: emptyList()).filter { it != me.id }.distinct()
            .ifEmpty { fail(400, "recipient_ids must name at least one other user") }
        ids.forEach { userById(it) }
        bdto(Broadcast(clock.id("b"), me.id, title, ids, clock.now()).also { broadcasts[it.id] = it })
    }
    route("DELETE", "api/broadcasts/{id}") { broadcasts.remove(list().id); obj("status" to "deleted") }
    route("POST", "api/broadcasts/{id}/send") {
        val sent = list().recipients.mapNotNull { users[it]?.takeIf { u -> u.status == "active" } }.mapNotNull { u ->
            val c = privateChat(me, u)
            try {
                send(c, body.str("type") ?: "text", reply = false).chatId
            } catch (e: HttpError) {
                if (e.code == 403) null else throw e // blocked recipients are skipped
            }
        }
        obj("status" to "ok", "sent_count" to sent.size, "chat_ids" to sent)
    }
}
