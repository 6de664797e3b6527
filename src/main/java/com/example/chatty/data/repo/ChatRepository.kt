/*
 * Wraps ApiService in suspend calls for chats, messages, media, members, users, broadcasts,
 * devices, keys and call logs, and builds the request objects and multipart bodies the API
 * expects. Most methods make one API call and return its result unchanged. The three that get back
 * a bare Response (chat preferences, clear chat, broadcast delete) turn an unsuccessful status
 * into an HttpException through orThrow. The only state is the link-preview cache, kept in a
 * ConcurrentHashMap that all callers of one instance share. exportAllChats chains listChats and
 * exportChatHistory, and absoluteMediaUrl is the one method that makes no network call.
 */
package com.example.chatty.data.repo

import com.example.chatty.BuildConfig
import com.example.chatty.data.api.ApiService
import com.example.chatty.data.api.BroadcastListCreateRequest
import com.example.chatty.data.api.BroadcastListDto
import com.example.chatty.data.api.BroadcastSendResponse
import com.example.chatty.data.api.BulkMessageActionRequest
import com.example.chatty.data.api.CallLogDto
import com.example.chatty.data.api.ChatCreateRequest
import com.example.chatty.data.api.ChatDto
import com.example.chatty.data.api.ChatExportResponse
import com.example.chatty.data.api.ChatHubResponse
import com.example.chatty.data.api.ChatPreferencesUpdateRequest
import com.example.chatty.data.api.ChatStorageDto
import com.example.chatty.data.api.ChatUpdateRequest
import com.example.chatty.data.api.ChecklistAddItemRequest
import com.example.chatty.data.api.ChecklistToggleRequest
import com.example.chatty.data.api.E2EEKeyDto
import com.example.chatty.data.api.EventRsvpRequest
import com.example.chatty.data.api.LinkPreviewDto
import com.example.chatty.data.api.MediaDto
import com.example.chatty.data.api.MemberRoleUpdateRequest
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.MessageEditRequest
import com.example.chatty.data.api.MessageSendRequest
import com.example.chatty.data.api.PollVoteRequest
import com.example.chatty.data.api.ReactionDto
import com.example.chatty.data.api.ReactionRequest
import com.example.chatty.data.api.RegisterDeviceRequest
import com.example.chatty.data.api.RegisterKeyRequest
import com.example.chatty.data.api.SpecialIdRequest
import com.example.chatty.data.api.ThemeUpdateRequest
import com.example.chatty.data.api.UserDeviceDto
import com.example.chatty.data.api.UserDto
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import retrofit2.Response

class ChatRepository(private val api: ApiService) {

    suspend fun listChats(): List<ChatDto> = api.listChats()

    /**
     * The request carries type "private" and a one-element member list holding only the other
     * user.
     */
    suspend fun createPrivateChat(otherUserId: String): ChatDto =
        api.createChat(ChatCreateRequest(type = "private", memberIds = listOf(otherUserId)))

    suspend fun createGroupChat(title: String, memberIds: List<String>): ChatDto =
        api.createChat(ChatCreateRequest(type = "group", title = title, memberIds = memberIds))

    /**
     * before is passed through as the paging cursor, and null leaves it out; limit defaults to 50.
     */
    suspend fun listMessages(chatId: String, before: String? = null, limit: Int = 50): List<MessageDto> =
        api.listMessages(chatId, before, limit)

    /**
     * Only type "text", the body and the optional reply id are set; every other field of the
     * request stays null.
     */
    suspend fun sendTextMessage(chatId: String, text: String, replyTo: String? = null): MessageDto =
        api.sendMessage(chatId, MessageSendRequest(type = "text", textBody = text, replyToId = replyTo))

    /**
     * Every argument maps one-to-one onto MessageSendRequest, and those left null are sent as
     * null. mediaId must name media that was already uploaded, because this method uploads nothing
     * itself.
     */
    suspend fun sendMessage(
        chatId: String, type: String, text: String? = null, mediaId:
        String? = null, replyToId: String? = null, durationMs: Int? = null,
        width: Int? = null, height: Int? = null
    ): MessageDto =
        api.sendMessage(chatId, MessageSendRequest(
            type = type, textBody = text, mediaId = mediaId,
            replyToId = replyToId, durationMs = durationMs,
            width = width, height = height
        ))

    /**
     * scope defaults to "everyone". Whatever the API call returns is discarded.
     */
    suspend fun deleteMessage(chatId: String, messageId: String, scope: String = "everyone") {
        api.deleteMessage(chatId, messageId, scope)
    }

    suspend fun bulkMessageAction(
        chatId: String,
        action: String,
        messageIds: List<String>,
        targetChatIds: List<String> = emptyList()
    ): Map<String, String> {
        // targetChatIds defaults to an empty list for actions that need no destination chats. The
        // returned map is the API's reply, passed through unchanged.
        val req = BulkMessageActionRequest(action = action, messageIds = messageIds, targetChatIds = targetChatIds)
        return api.bulkMessageAction(chatId, req)
    }

    suspend fun uploadChatAvatar(chatId: String, file: File, mimeType: String = "image/jpeg"): ChatDto {
        // toMediaTypeOrNull gives null for an unparseable MIME string, and the body then has no
        // content type. The part is named "file" and carries the local file name.
        val body = file.asRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        return api.uploadChatAvatar(chatId, part)
    }

    /**
     * These toggles send only ids and no target value, and each returns the API's result as is.
     */
    suspend fun toggleLockChat(chatId: String) = api.toggleLockChat(chatId)
    suspend fun togglePinMessage(chatId: String, messageId: String) = api.togglePinMessage(chatId, messageId)
    suspend fun togglePinChat(chatId: String) = api.togglePinChat(chatId)
    suspend fun toggleArchiveChat(chatId: String) = api.toggleArchiveChat(chatId)
    suspend fun toggleUnreadChat(chatId: String) = api.toggleUnreadChat(chatId)

    suspend fun toggleStarMessage(chatId: String, messageId: String) = api.toggleStarMessage(chatId, messageId)
    suspend fun getStarredVault(): List<MessageDto> = api.getStarredVault()
    suspend fun globalSearch(query: String): List<MessageDto> = api.globalSearch(query)

    suspend fun getChatHub(chatId: String) = api.getChatHub(chatId)
    suspend fun getChatMedia(chatId: String, senderId: String? = null) = api.getChatMedia(chatId, senderId)
    suspend fun updateChatPreferences(chatId: String, isMuted: Boolean? = null, saveToGallery: Boolean? = null) {
        // Flags left null stay null in the request. A non-successful status is raised as
        // HttpException.
        api.updateChatPreferences(chatId, ChatPreferencesUpdateRequest(isMuted = isMuted, saveToGallery = saveToGallery)).orThrow()
    }
    suspend fun getChatStorage(chatId: String) = api.getChatStorage(chatId)
    suspend fun clearChat(chatId: String) {
        api.clearChat(chatId).orThrow()
    }
    /**
     * Null arguments become empty strings, so both fields are always present; for example,
     * themeColor = null is sent as "".
     */
    suspend fun updateChatTheme(chatId: String, wallpaper: String?, themeColor: String?) =
        api.updateChatTheme(chatId, ThemeUpdateRequest(wallpaper = wallpaper ?: "", themeColor = themeColor ?: ""))
    suspend fun exportChatHistory(chatId: String) = api.exportChatHistory(chatId)

    /** Every chat's export, each under a "=== title ===" header (the chat id when untitled). */
    suspend fun exportAllChats(): String {
        val sb = StringBuilder()
        // Chats are exported one after another, with one request per chat. An exception from any
        // export stops the loop and discards the text built so far.
        for (c in listChats()) {
            val id = c.id
            val exp = exportChatHistory(id)
            // A null title falls back to the chat id in the section header.
            val title = c.title ?: id
            sb.append("=== ").append(title).append(" ===\n")
            // For a chat titled "Work" followed by an untitled chat with id "b1", the result is
            // "=== Work ===\n<text>\n\n=== b1 ===\n<text>\n\n", so every section ends with a blank
            // line.
            sb.append(exp.text).append("\n\n")
        }
        return sb.toString()
    }

    suspend fun listUserDevices() = api.listUserDevices()
    suspend fun registerDevice(name: String, type: String) = api.registerDevice(RegisterDeviceRequest(deviceName = name, deviceType = type))
    suspend fun terminateDevice(deviceId: String) = api.terminateDevice(deviceId)

    /**
     * identityKey is optional and is sent as null when omitted.
     */
    suspend fun registerE2EEKey(publicKey: String, identityKey: String? = null) =
        api.registerE2EEKey(RegisterKeyRequest(publicKey = publicKey, identityKey = identityKey))

    suspend fun getE2EEKey(targetUserId: String) = api.getE2EEKey(targetUserId)

    suspend fun editMessage(chatId: String, messageId: String, newText: String) =
        api.editMessage(chatId, messageId, MessageEditRequest(newText))

    suspend fun toggleReaction(chatId: String, messageId: String, emoji: String) =
        api.toggleReaction(chatId, messageId, ReactionRequest(emoji))

    suspend fun sendDocumentMessage(chatId: String, mediaId: String): MessageDto =
        api.sendMessage(chatId, MessageSendRequest(type = "document", mediaId = mediaId))

    suspend fun uploadMedia(
        file: File, type: String, mimeType: String,
        durationMs: Int? = null, width: Int? = null, height: Int? = null
    ): MediaDto {
        // The file goes in a multipart field named "file", and each other value goes in its own
        // text/plain part.
        val body = file.asRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val typePart = type.toRequestBody("text/plain".toMediaTypeOrNull())
        return api.uploadMedia(
            file = part,
            type = typePart,
            durationMs = durationMs?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            width = width?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            height = height?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
        )
    }

    /**
     * Null or blank input gives null. A value starting with "http" (which includes "https") is
     * returned unchanged. Anything else is joined to SERVER_URL with exactly one slash, so a base
     * ending in "/" plus "/m/1.jpg" gives base + "m/1.jpg".
     */
    fun absoluteMediaUrl(relativeUrl: String?): String? {
        if (relativeUrl.isNullOrBlank()) return null
        return if (relativeUrl.startsWith("http")) relativeUrl
        else "${BuildConfig.SERVER_URL.trimEnd('/')}/${relativeUrl.trimStart('/')}"
    }

    suspend fun addMember(chatId: String, userId: String) {
        // The results of adding and removing members are discarded.
        api.addMember(chatId, userId)
    }
    suspend fun removeMember(chatId: String, userId: String) {
        api.removeMember(chatId, userId)
    }
    /**
     * ChatUpdateRequest is built from positional arguments, so their order must match its
     * constructor; the arguments left null are sent as null.
     */
    suspend fun updateChat(chatId: String, title: String? = null, description: String? = null, onlyAdminsEditInfo: Boolean? = null, onlyAdminsSend: Boolean? = null, onlyAdminsAddMembers: Boolean? = null) = api.updateChat(chatId, ChatUpdateRequest(title, description, onlyAdminsEditInfo, onlyAdminsSend, onlyAdminsAddMembers))
    suspend fun updateMemberRole(chatId: String, userId: String, role: String) = api.updateMemberRole(chatId, userId, MemberRoleUpdateRequest(role))

    suspend fun votePoll(chatId: String, messageId: String, optionIds: List<String>) =
        api.votePoll(chatId, messageId, PollVoteRequest(optionIds))

    suspend fun rsvpEvent(chatId: String, messageId: String, status: String) =
        api.rsvpEvent(chatId, messageId, EventRsvpRequest(status))

    suspend fun toggleChecklistItem(chatId: String, messageId: String, itemId: String) =
        api.toggleChecklistItem(chatId, messageId, ChecklistToggleRequest(itemId))

    suspend fun addChecklistItem(chatId: String, messageId: String, assigneeId: String, text: String) =
        api.addChecklistItem(chatId, messageId, ChecklistAddItemRequest(assigneeId, text))

    suspend fun searchUsers(query: String): List<UserDto> = api.searchUsers(query)
    /**
     * The special id is sent in a request body, and the result may be null.
     */
    suspend fun findBySpecialId(specialId: String): UserDto? = api.findBySpecialId(SpecialIdRequest(specialId))
    suspend fun addFriend(specialId: String): UserDto? = api.addFriend(SpecialIdRequest(specialId))
    suspend fun regenerateSpecialId(): UserDto? = api.regenerateSpecialId()

    suspend fun listBroadcasts(): List<BroadcastListDto> = api.listBroadcasts()
    suspend fun createBroadcast(title: String, recipientIds: List<String>): BroadcastListDto =
        api.createBroadcast(BroadcastListCreateRequest(title = title, recipientIds = recipientIds))

    suspend fun deleteBroadcast(id: String) {
        // A non-successful status is raised as HttpException, just as it is for clearChat.
        api.deleteBroadcast(id).orThrow()
    }

    /**
     * Broadcasts reuse MessageSendRequest with type "text", so only text can be sent this way.
     */
    suspend fun sendBroadcast(id: String, text: String): BroadcastSendResponse =
        api.sendBroadcast(id, MessageSendRequest(type = "text", textBody = text))

    // Link-preview cache by URL; failed lookups are not cached.
    private val linkPreviewCache = ConcurrentHashMap<String, LinkPreviewDto>()
    suspend fun getLinkPreview(url: String): LinkPreviewDto? {
        // A cache hit returns at once without a network call. Two concurrent misses for the same
        // URL both fetch it, and the later write wins.
        linkPreviewCache[url]?.let { return it }
        // runCatching turns any failure into null. Nothing is stored for that URL, so the next
        // call tries the network again.
        val preview = runCatching { api.getLinkPreview(url) }.getOrNull()
        if (preview != null) linkPreviewCache[url] = preview
        return preview
    }

    /**
     * Returns at most the API's answer for limit, which defaults to 100.
     */
    suspend fun listCalls(limit: Int = 100): List<CallLogDto> = api.listCalls(limit)

    /** These calls return only a status, so a failed one is thrown here like any other call's. */
    private fun Response<Unit>.orThrow() { if (!isSuccessful) throw HttpException(this) }
}
