/*
 * Declares the Retrofit contract for the chat server's HTTP API. Each suspend method maps to one
 * request: @Path values fill the relative URL, @Query values are appended to it, and @Body objects
 * are serialized by the converter the Retrofit instance was built with. Methods here do not call
 * each other, and the interface keeps no state, so any needed order, such as logging in before the
 * user endpoints, is kept by callers. Methods returning a plain type throw an HttpException on a
 * non-2xx status, while those returning Response<Unit> hand the status back for the caller to
 * check.
 */
package com.example.chatty.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime via Retrofit.create, so every method needs exactly
 * one HTTP method annotation. The paths have no leading slash, so they resolve under the base
 * URL's path only if that path ends with a slash.
 */
interface ApiService {
    /**
     * The returned token is only parsed here; nothing in this interface stores it or attaches it
     * to later calls.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): TokenResponse

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): UserDto

    @GET("api/auth/me")
    suspend fun me(): UserDto

    /**
     * PATCH sends the whole serialized body object, so whether an absent field is left unchanged
     * depends on how the converter writes nulls and defaults.
     */
    @PATCH("api/users/me")
    suspend fun updateMe(@Body body: UserUpdateMeRequest): UserDto

    @Multipart
    @POST("api/users/me/avatar")
    suspend fun uploadMyAvatar(@Part file: MultipartBody.Part): UserDto

    // ── Password management ──────────────────────────────────────────────────
    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body body: PasswordResetBody): Map<String, String>

    /**
     * Map<String, String> replies are read as one flat object of string values and carry no typed
     * fields.
     */
    @POST("api/users/me/password")
    suspend fun changeMyPassword(@Body body: PasswordChangeRequest): Map<String, String>

    @HTTP(method = "DELETE", path = "api/users/me", hasBody = true)
    suspend fun deleteMyAccount(@Body body: DeleteAccountRequest): Map<String, String>

    /**
     * The id is URL-encoded into its path segment, so a slash inside it does not add a segment.
     */
    @GET("api/users/{id}")
    suspend fun getUser(@Path("id") id: String): UserDto

    // ── Device Tracking ────────────────────────────────────────────────
    @GET("api/chats/security/devices")
    suspend fun listUserDevices(): List<UserDeviceDto>

    @POST("api/chats/security/devices/register")
    suspend fun registerDevice(@Body body: RegisterDeviceRequest): UserDeviceDto

    @POST("api/chats/security/devices/{device_id}/terminate")
    suspend fun terminateDevice(@Path("device_id") deviceId: String): Map<String, String>

    @GET("api/chats")
    suspend fun listChats(): List<ChatDto>

    @POST("api/chats")
    suspend fun createChat(@Body body: ChatCreateRequest): ChatDto

    @PATCH("api/chats/{id}")
    suspend fun updateChat(@Path("id") chatId: String, @Body body: ChatUpdateRequest): ChatDto

    /**
     * Same multipart shape as uploadMyAvatar, with the chat id in the path, and nullable for the
     * same reason.
     */
    @Multipart
    @POST("api/chats/{id}/avatar")
    suspend fun uploadChatAvatar(
        @Path("id") chatId: String,
        @Part file: MultipartBody.Part,
    ): ChatDto

    @GET("api/chats/{id}/messages")
    suspend fun listMessages(
        @Path("id") chatId: String,
        @Query("before") beforeIso: String? = null,
        @Query("limit") limit: Int = 50,
    ): List<MessageDto>

    /**
     * sendMessage and sendBroadcast share MessageSendRequest, so a change to that type affects
     * both endpoints.
     */
    @POST("api/chats/{id}/messages")
    suspend fun sendMessage(
        @Path("id") chatId: String,
        @Body body: MessageSendRequest,
    ): MessageDto

    /**
     * scope falls back to "everyone" only when a Kotlin caller omits it, giving scope=everyone in
     * the query. With no return type, Retrofit discards any reply body but still throws on a
     * non-2xx status.
     */
    @DELETE("api/chats/{id}/messages/{message_id}")
    suspend fun deleteMessage(
        @Path("id") chatId: String,
        @Path("message_id") messageId: String,
        @Query("scope") scope: String = "everyone",
    )

    /**
     * Returns nothing, so success shows only as the call finishing without an exception.
     */
    @POST("api/chats/{id}/members/{user_id}")
    suspend fun addMember(@Path("id") chatId: String, @Path("user_id") userId: String)

    @DELETE("api/chats/{id}/members/{user_id}")
    suspend fun removeMember(@Path("id") chatId: String, @Path("user_id") userId: String)

    @PATCH("api/chats/{id}/members/{user_id}/role")
    suspend fun updateMemberRole(
        @Path("id") chatId: String,
        @Path("user_id") userId: String,
        @Body body: MemberRoleUpdateRequest,
    ): Map<String, String>

    /**
     * The file part names itself, and the others are plain RequestBody values under the given form
     * names. Retrofit skips a null part, so an upload with width and height but no duration sends
     * only file, type, width and height.
     */
    @Multipart
    @POST("api/media/upload")
    suspend fun uploadMedia(
        @Part file: MultipartBody.Part,
        @Part("type") type: RequestBody,
        @Part("duration_ms") durationMs: RequestBody? = null,
        @Part("width") width: RequestBody? = null,
        @Part("height") height: RequestBody? = null,
    ): MediaDto

    /**
     * Replies with a List<ReactionDto> rather than a MessageDto, so only the reactions come back,
     * not the whole message.
     */
    @POST("api/chats/{id}/messages/{message_id}/reactions")
    suspend fun toggleReaction(
        @Path("id") chatId: String,
        @Path("message_id") messageId: String,
        @Body body: ReactionRequest,
    ): List<ReactionDto>

    /**
     * Response<Unit> keeps a non-2xx status from throwing, so the caller must check isSuccessful
     * itself.
     */
    @POST("api/chats/{id}/clear")
    suspend fun clearChat(@Path("id") chatId: String): Response<Unit>

    /**
     * Same Response<Unit> handling as clearChat.
     */
    @PATCH("api/chats/{id}/preferences")
    suspend fun updateChatPreferences(
        @Path("id") chatId: String,
        @Body body: ChatPreferencesUpdateRequest,
    ): Response<Unit>

    @GET("api/chats/{id}/hub")
    suspend fun getChatHub(@Path("id") chatId: String): ChatHubResponse

    @GET("api/chats/{id}/export")
    suspend fun exportChatHistory(@Path("id") chatId: String): ChatExportResponse

    /**
     * Returns the MessageDto after the edit, unlike deleteMessage, which returns nothing.
     */
    @PATCH("api/chats/{id}/messages/{message_id}")
    suspend fun editMessage(
        @Path("id") chatId: String,
        @Path("message_id") messageId: String,
        @Body body: MessageEditRequest,
    ): MessageDto

    /**
     * This and the other toggle endpoints below send no body, only ids in the path, so the
     * resulting state is reported only in the returned string map.
     */
    @POST("api/chats/{id}/archive")
    suspend fun toggleArchiveChat(@Path("id") chatId: String): Map<String, String>

    @POST("api/chats/{id}/unread")
    suspend fun toggleUnreadChat(@Path("id") chatId: String): Map<String, String>

    @POST("api/chats/{id}/pin/{message_id}")
    suspend fun togglePinMessage(
        @Path("id") chatId: String,
        @Path("message_id") messageId: String,
    ): Map<String, String>

    @POST("api/chats/{id}/pin-chat")
    suspend fun togglePinChat(@Path("id") chatId: String): Map<String, String>

    @POST("api/chats/{id}/lock")
    suspend fun toggleLockChat(@Path("id") chatId: String): Map<String, String>

    @POST("api/chats/{id}/messages/{message_id}/star")
    suspend fun toggleStarMessage(
        @Path("id") chatId: String,
        @Path("message_id") messageId: String,
    ): Map<String, String>

    /**
     * q is sent URL-encoded as given, and limit defaults to 30 when a Kotlin caller omits it.
     */
    @GET("api/chats/global-search")
    suspend fun globalSearch(
        @Query("q") q: String,
        @Query("limit") limit: Int = 30,
    ): List<MessageDto>

    @GET("api/chats/starred/vault")
    suspend fun getStarredVault(): List<MessageDto>

    @GET("api/chats/{id}/storage")
    suspend fun getChatStorage(@Path("id") chatId: String): ChatStorageDto

    /**
     * A null senderId leaves out the sender_id query, so the request names no sender.
     */
    @GET("api/chats/{id}/media")
    suspend fun getChatMedia(
        @Path("id") chatId: String,
        @Query("sender_id") senderId: String? = null,
    ): List<MessageDto>

    /**
     * limit is always sent and defaults to 100.
     */
    @GET("api/calls")
    suspend fun listCalls(@Query("limit") limit: Int = 100): List<CallLogDto>

    @GET("api/users/blocks")
    suspend fun listBlockedUsers(): List<UserDto>

    @POST("api/users/blocks/{user_id}")
    suspend fun blockUser(@Path("user_id") userId: String): Map<String, String>

    /**
     * Uses the same path as blockUser; only the HTTP method differs.
     */
    @DELETE("api/users/blocks/{user_id}")
    suspend fun unblockUser(@Path("user_id") userId: String): Map<String, String>

    /**
     * Acts on several messages of one chat in a single request, with the action and targets
     * carried in BulkMessageActionRequest.
     */
    @POST("api/chats/{id}/messages/bulk")
    suspend fun bulkMessageAction(
        @Path("id") chatId: String,
        @Body body: BulkMessageActionRequest,
    ): Map<String, String>

    @POST("api/chats/{id}/theme")
    suspend fun updateChatTheme(
        @Path("id") chatId: String,
        @Body body: ThemeUpdateRequest,
    ): Map<String, String>

    @GET("api/stickers/packs")
    suspend fun listStickerPacks(): List<String>

    /**
     * With pack null the query is omitted, giving a bare api/stickers request.
     */
    @GET("api/stickers")
    suspend fun listStickers(@Query("pack") pack: String? = null): List<StickerDto>

    /**
     * Page numbering starts at 1 by default, so the first call sends page=1 and limit=40.
     */
    @GET("api/gifs/search")
    suspend fun searchGifs(
        @Query("q") q: String,
        @Query("limit") limit: Int = 40,
        @Query("page") page: Int = 1,
    ): GifSearchResponse

    /**
     * Shares the api/users prefix with getUser, but calls it with no extra segment and a q query
     * instead of an id.
     */
    @GET("api/users")
    suspend fun searchUsers(
        @Query("q") q: String,
        @Query("limit") limit: Int = 20,
    ): List<UserDto>

    // RSVP
    @POST("api/chats/{id}/messages/{message_id}/event/rsvp")
    suspend fun rsvpEvent(
        @Path("id") chatId: String,
        @Path("message_id") messageId: String,
        @Body body: EventRsvpRequest,
    ): MessageDto

    // Vote Poll
    @POST("api/chats/{id}/messages/{message_id}/poll/vote")
    suspend fun votePoll(
        @Path("id") chatId: String,
        @Path("message_id") messageId: String,
        @Body body: PollVoteRequest,
    ): MessageDto

    // Toggle Checklist
    @POST("api/chats/{id}/messages/{message_id}/checklist/toggle")
    suspend fun toggleChecklistItem(
        @Path("id") chatId: String,
        @Path("message_id") messageId: String,
        @Body body: ChecklistToggleRequest,
    ): MessageDto

    // Add Checklist Item
    @POST("api/chats/{id}/messages/{message_id}/checklist/items")
    suspend fun addChecklistItem(
        @Path("id") chatId: String,
        @Path("message_id") messageId: String,
        @Body body: ChecklistAddItemRequest,
    ): MessageDto

    // Add Friend by UID
    @POST("api/users/by-special-id")
    suspend fun findBySpecialId(@Body body: SpecialIdRequest): UserDto

    /**
     * Sends no body; the returned UserDto holds the user's state after regeneration.
     */
    @POST("api/users/regenerate-special-id")
    suspend fun regenerateSpecialId(): UserDto

    /**
     * Takes the same SpecialIdRequest body as findBySpecialId and likewise returns a UserDto.
     */
    @POST("api/users/add-friend")
    suspend fun addFriend(@Body body: SpecialIdRequest): UserDto

    // ── Broadcast Lists ───────────────────────────────────────────────────
    @GET("api/broadcasts")
    suspend fun listBroadcasts(): List<BroadcastListDto>

    @POST("api/broadcasts")
    suspend fun createBroadcast(@Body body: BroadcastListCreateRequest): BroadcastListDto

    /**
     * Returns Response<Unit>, so a failed delete does not throw and the caller checks the status.
     */
    @DELETE("api/broadcasts/{id}")
    suspend fun deleteBroadcast(@Path("id") id: String): Response<Unit>

    /**
     * Sends one MessageSendRequest to a broadcast list in a single call and returns a
     * BroadcastSendResponse.
     */
    @POST("api/broadcasts/{id}/send")
    suspend fun sendBroadcast(
        @Path("id") id: String,
        @Body body: MessageSendRequest,
    ): BroadcastSendResponse

    // ── E2EE Keys ─────────────────────────────────────────────────────────
    @POST("api/chats/security/e2ee/keys")
    suspend fun registerE2EEKey(@Body body: RegisterKeyRequest): E2EEKeyDto

    /**
     * Fetches the key record stored for the target user, by user id.
     */
    @GET("api/chats/security/e2ee/keys/{target_user_id}")
    suspend fun getE2EEKey(@Path("target_user_id") targetUserId: String): E2EEKeyDto

    // ── FCM Token (Push Notifications) ───────────────────────────────────
    @POST("api/users/fcm-token")
    suspend fun registerFcmToken(@Body body: FcmTokenRequest): Response<Unit>

    // ── Admin Endpoints ───────────────────────────────────────────────────
    @GET("api/admin/stats")
    suspend fun adminStats(): AdminStatsDto

    /**
     * Both filters are optional; a null status or q is left out, so with neither the request is a
     * bare api/admin/users.
     */
    @GET("api/admin/users")
    suspend fun adminListUsers(
        @Query("status") status: String? = null,
        @Query("q") q: String? = null,
    ): List<UserDto>

    @POST("api/admin/users/{id}/approve")
    suspend fun adminApprove(@Path("id") id: String): UserDto

    /**
     * reject and ban send an AdminActionBody, while approve and unban send no body.
     */
    @POST("api/admin/users/{id}/reject")
    suspend fun adminReject(@Path("id") id: String, @Body body: AdminActionBody): UserDto

    @POST("api/admin/users/{id}/ban")
    suspend fun adminBan(@Path("id") id: String, @Body body: AdminActionBody): UserDto

    @POST("api/admin/users/{id}/unban")
    suspend fun adminUnban(@Path("id") id: String): UserDto

    @POST("api/admin/users/{id}/special-id")
    suspend fun adminSetSpecialId(@Path("id") id: String, @Body body: AdminSpecialIdBody): UserDto

    // ── Global Misc APIs ──────────────────────────────────────────────────
    @GET("api/app/latest")
    suspend fun getLatestAppVersion(): AppLatestDto

    /**
     * The url is sent URL-encoded as a query value, so its own ? and & do not split the outer
     * query. The return type is nullable for a reply without a body.
     */
    @GET("api/utils/link-preview")
    suspend fun getLinkPreview(@Query("url") url: String): LinkPreviewDto?


}
