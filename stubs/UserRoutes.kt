// Replacement chat server for local runs and tests — NOT the real backend.
// Auth, users, admin, devices, media, stickers/GIFs and misc HTTP endpoints.
package com.example.chatty.stubs

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun ChatServer.installRoutes() {
    userRoutes()
    chatRoutes()
}

private fun ChatServer.byName(name: String?) = users.values.firstOrNull { it.status != "deleted" && it.username.equals(name?.trim(), true) }
private fun ChatServer.bySpecialId(ctx: Ctx) = (ctx.body.str("special_id") ?: fail(400, "special_id is required")).trim().uppercase()
    .let { sid -> users.values.firstOrNull { it.specialId == sid && it.status == "active" } ?: fail(404, "User not found") }
private fun password(pw: String?) = pw?.takeIf { it.length >= 6 } ?: fail(400, "Password must be at least 6 characters")

internal fun ChatServer.uploadFrom(ctx: Ctx, forcedType: String? = null): Media {
    val parts = parseMultipart(ctx.bytes, ctx.req.getHeader("Content-Type"))
    val f = parts.firstOrNull { it.name == "file" }?.takeIf { it.data.isNotEmpty() } ?: fail(400, "Missing or empty 'file' part")
    fun field(n: String) = parts.firstOrNull { it.name == n && it.filename == null }?.data?.decodeToString()?.trim()?.ifEmpty { null }
    val mime = f.contentType?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
        ?: guessMime(f.filename) ?: "application/octet-stream"
    if (forcedType == "image" && !mime.startsWith("image/")) fail(400, "An image is required")
    val m = Media(clock.id("f") + randomString(6, "abcdefghijkmnpqrstuvwxyz23456789"), forcedType ?: field("type") ?: kindOf(mime), mime,
        f.filename, f.data, clock.now(), field("duration_ms")?.toIntOrNull(), field("width")?.toIntOrNull(), field("height")?.toIntOrNull())
    media[m.id] = m
    return m
}

private fun ChatServer.userRoutes() {
    // ---- auth ----
    route("POST", "api/auth/login", auth = false) {
        val u = byName(body.str("username"))?.takeIf { it.password == body.str("password") } ?: fail(401, "Invalid username or password")
        when (u.status) {
            "pending" -> fail(403, "Account pending approval")
            "rejected", "banned" -> fail(403, "Account ${u.status}")
        }
        val t = randomString(40, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789")
        tokens[t] = u.id
        obj("access_token" to t, "token_type" to "bearer")
    }
    route("POST", "api/auth/register", auth = false) {
        val name = body.str("username")?.trim()?.takeIf { Regex("[A-Za-z0-9_.]{3,32}").matches(it) }
            ?: fail(400, "Username must be 3-32 letters, digits, '_' or '.'")
        val pw = password(body.str("password"))
        if (users.values.any { it.username.equals(name, true) }) fail(409, "Username already taken")
        val u = User(clock.id("u"), name, body.str("display_name")?.trim()?.ifEmpty { null } ?: name, pw, "user", "pending", newSpecialId(), clock.now())
        users[u.id] = u
        userDto(u, u, base)
    }
    route("GET", "api/auth/me") { userDto(me, me, base) }
    route("POST", "api/auth/reset-password", auth = false) {
        val u = byName(body.str("username"))?.takeIf { it.specialId.equals(body.str("special_id")?.trim(), true) }
            ?: fail(400, "Invalid username or special ID")
        u.password = password(body.str("new_password"))
        tokens.values.removeAll { it == u.id }
        obj("status" to "ok")
    }

    // ---- me ----
    route("PATCH", "api/users/me") {
        body.str("display_name")?.trim()?.let { me.displayName = it.takeIf { it.length in 1..64 } ?: fail(400, "Invalid display name") }
        body.str("bio")?.let { me.bio = (it.takeIf { it.length <= 500 } ?: fail(400, "Bio too long")).ifBlank { null } }
        fun vis(k: String, set: (String) -> Unit) = body.str(k)?.let { set(it.takeIf { it in setOf("everyone", "contacts", "nobody") } ?: fail(400, "Invalid $k")) }
        vis("last_seen_visibility") { me.lastSeenVis = it }
        vis("profile_photo_visibility") { me.photoVis = it }
        vis("bio_visibility") { me.bioVis = it }
        body.bool("read_receipts_enabled")?.let { me.readReceipts = it }
        body.int("default_disappearing_timer")?.let { me.disappearing = it.coerceAtLeast(0) }
        body.bool("is_incognito")?.let { me.incognito = it }
        userDto(me, me, base)
    }
    route("POST", "api/users/me/avatar") { me.avatar = uploadFrom(this, "image").id; userDto(me, me, base) }
    route("POST", "api/users/me/password") {
        if (body.str("current_password") != me.password) fail(400, "Current password is incorrect")
        me.password = password(body.str("new_password"))
        obj("status" to "ok")
    }
    route("DELETE", "api/users/me") {
        if (me.role == "admin") fail(400, "The admin account cannot be deleted")
        if (body.str("password") != me.password) fail(403, "Incorrect password")
        chats.values.filter { me.id in it.members && it.type == "group" }.forEach { removeMember(it, me, me) }
        me.status = "deleted"; me.username = "deleted_${me.id}"; me.displayName = "Deleted account"
        me.fcm.clear(); me.avatar = null; me.bio = null
        tokens.values.removeAll { it == me.id }
        closeSockets(me.id)
        obj("status" to "deleted")
    }

    // ---- users ----
    route("GET", "api/users/blocks") { j(me.blocked.mapNotNull { users[it] }.map { userDto(it, me, base) }) }
    route("POST", "api/users/blocks/{user_id}") {
        me.blocked += userById(this["user_id"]).id.takeIf { it != me.id } ?: fail(400, "Cannot block yourself")
        obj("status" to "blocked")
    }
    route("DELETE", "api/users/blocks/{user_id}") { me.blocked -= this["user_id"]; obj("status" to "unblocked") }
    route("POST", "api/users/fcm-token") {
        val t = (body.str("fcm_token") ?: body.str("token"))?.trim()?.ifEmpty { null } ?: fail(400, "fcm_token is required")
        users.values.forEach { it.fcm.remove(t) } // a token belongs to one device, hence one account
        me.fcm += t
        obj("status" to "ok")
    }
    route("GET", "api/users") {
        val q = q("q")?.trim().orEmpty()
        j(users.values.filter { q.isNotEmpty() && it.status == "active" && it.id != me.id &&
                (it.username.contains(q, true) || it.displayName.contains(q, true) || it.specialId.equals(q, true)) }
            .sortedBy { it.username.lowercase() }.take(limit(20, 50)).map { userDto(it, me, base) })
    }
    route("POST", "api/users/by-special-id") { userDto(bySpecialId(this), me, base) }
    route("POST", "api/users/regenerate-special-id") { me.specialId = newSpecialId(); userDto(me, me, base) }
    route("POST", "api/users/add-friend") {
        val u = bySpecialId(this)
        if (u.id == me.id) fail(400, "You cannot add yourself")
        privateChat(me, u)
        userDto(u, me, base)
    }
    route("GET", "api/users/{id}") { userDto(if (this["id"] == "me") me else userById(this["id"]), me, base) }

    // ---- devices ----
    fun deviceDto(d: Device) = obj("id" to d.id, "device_name" to d.name, "device_type" to d.type, "is_active" to d.active)
    route("GET", "api/chats/security/devices") { j(me.devices.map(::deviceDto)) }
    route("POST", "api/chats/security/devices/register") {
        val name = body.str("device_name")?.trim()?.ifEmpty { null } ?: fail(400, "device_name is required")
        val type = body.str("device_type")?.trim()?.ifEmpty { null } ?: "unknown"
        deviceDto(me.devices.firstOrNull { it.name == name }?.also { it.type = type; it.active = true }
            ?: Device(clock.id("d"), name, type, true).also { me.devices += it })
    }
    route("POST", "api/chats/security/devices/{device_id}/terminate") {
        (me.devices.firstOrNull { it.id == this["device_id"] } ?: fail(404, "Device not found")).active = false
        obj("status" to "terminated")
    }

    // ---- media, stickers, GIFs ----
    route("POST", "api/media/upload") { mediaDto(uploadFrom(this), base) }
    route("GET", "media/{id}", auth = false) { media[this["id"]]?.let { bytes(it.bytes, it.mime) } ?: fail(404, "Media not found") }
    route("GET", "api/stickers/packs") { j(stickers.map { it.pack }.distinct()) }
    route("GET", "api/stickers") {
        val pack = q("pack")?.ifBlank { null }
        j(stickers.filter { pack == null || it.pack == pack }.map {
            obj("id" to it.id, "pack" to it.pack, "name" to it.name, "filename" to "${it.id}.png", "url" to mediaUrl(it.id, base))
        })
    }
    route("GET", "api/gifs/search") {
        val q = q("q")?.trim()?.lowercase().orEmpty()
        val limit = limit(40, 100)
        val page = (q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val hits = if (q.isEmpty() || q == "trending") gifs else gifs.filter { g -> q.split(' ').all { g.name.contains(it) } }
        obj("results" to hits.drop((page - 1) * limit).take(limit).map {
            val url = mediaUrl(it.id, base)
            obj("id" to it.id, "title" to it.name, "url" to url, "preview_url" to url, "width" to 96, "height" to 96)
        })
    }

    // ---- misc ----
    // The call page the app shows in a WebView: a plain stand-in (no audio or video) naming the call.
    route("GET", "", auth = false) {
        val who = tokens[q("token")]?.let { users[it] } ?: fail(401, "Not authenticated")
        val page = "<html><body><h1>${q("call") ?: q("call_type") ?: "audio"} call</h1>" +
            "<p>${who.displayName} with ${q("target_user_name").orEmpty()}</p></body></html>"
        bytes(page.toByteArray(), "text/html; charset=utf-8")
    }
    route("GET", "api/app/latest", auth = false) {
        obj("version_code" to latestVersionCode, "version_name" to latestVersionName, "download_url" to "$base/downloads/app-latest.apk")
    }
    route("GET", "downloads/app-latest.apk", auth = false) { bytes(apk, "application/vnd.android.package-archive") }
    route("GET", "api/utils/link-preview") {
        // No outbound fetch: the preview is derived from the URL (or from our own stored media).
        val raw = q("url")?.trim().orEmpty()
        val u = raw.toHttpUrlOrNull() ?: fail(400, "A valid http(s) URL is required")
        val own = media[u.pathSegments.last()]?.takeIf { raw.startsWith("$base/media/") }
        obj("url" to raw, "title" to (own?.name ?: u.host), "description" to (own?.mime ?: u.encodedPath.takeIf { it != "/" }),
            "image_url" to raw.takeIf { own?.mime?.startsWith("image/") == true })
    }

    // ---- admin ----
    fun Ctx.admin() { if (me.role != "admin") fail(403, "Admin only") }
    route("GET", "api/admin/stats") {
        admin()
        val n = users.values.groupingBy { it.status }.eachCount()
        obj("total_users" to users.values.count { it.status != "deleted" }, "pending_users" to (n["pending"] ?: 0),
            "active_users" to (n["active"] ?: 0), "banned_users" to (n["banned"] ?: 0),
            "total_chats" to chats.size, "total_messages" to chats.values.sumOf { it.messages.size })
    }
    route("GET", "api/admin/users") {
        admin()
        val st = q("status")?.ifBlank { null }
        val q = q("q")?.trim().orEmpty()
        j(users.values.filter { (st == null || it.status == st) && (q.isEmpty() || it.username.contains(q, true) ||
                it.displayName.contains(q, true) || it.specialId.equals(q, true)) }.map { userDto(it, me, base) })
    }
    for ((action, status) in listOf("approve" to "active", "unban" to "active", "reject" to "rejected", "ban" to "banned"))
        route("POST", "api/admin/users/{id}/$action") {
            admin()
            val u = userById(this["id"])
            if (u.role == "admin") fail(400, "Admin accounts cannot be changed")
            u.status = status
            // The socket stays open so the client can show this; its later frames and REST calls get 403.
            emit(listOf(u.id), "account_status") { _, _ ->
                obj("status" to status, "reason" to body.str("reason"), "approved_by" to me.username.takeIf { status == "active" })
            }
            userDto(u, me, base)
        }
    route("POST", "api/admin/users/{id}/special-id") {
        admin()
        val u = userById(this["id"])
        val sid = body.str("special_id")?.trim()?.uppercase()?.takeIf { Regex("[A-Z0-9]{4,16}").matches(it) }
            ?: fail(400, "special_id must be 4-16 letters or digits")
        if (users.values.any { it.specialId == sid && it !== u }) fail(409, "Special ID already in use")
        u.specialId = sid
        userDto(u, me, base)
    }
}
