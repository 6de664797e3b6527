/*
 * Serializable bodies and replies of the smaller calls: poll votes, linked devices, the chat hub,
 * GIF search, link previews, event RSVPs and the admin calls.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Carries the chosen poll option ids as a list, so one vote can name several options.
 */
@Serializable
data class PollVoteRequest(@SerialName("option_ids") val optionIds: List<String>)

/**
 * deviceName and deviceType have no default, so a device entry without either key fails to decode;
 * is_active reads as false when absent.
 */
@Serializable
data class UserDeviceDto(
    val id: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_type") val deviceType: String,
    @SerialName("is_active") val isActive: Boolean = false,
)

/**
 * All three groups default to empty lists, so a reply that leaves out a group still decodes. Media
 * and docs arrive as full messages, while links arrive as HubLinkDto entries.
 */
@Serializable
data class ChatHubResponse(
    val media: List<MessageDto> = emptyList(),
    val docs: List<MessageDto> = emptyList(),
    val links: List<HubLinkDto> = emptyList(),
)

/**
 * Holds the URLs of one message, keyed by its id.
 */
@Serializable
data class HubLinkDto(
    @SerialName("message_id") val messageId: String,
    val urls: List<String> = emptyList(),
)

/**
 * Every field has a default, so even an entry with no keys decodes.
 */
@Serializable
data class GifDto(
    val id: String? = null,
    val url: String = "",
    @SerialName("preview_url") val previewUrl: String? = null,
    val width: Int? = null,
    val height: Int? = null,
)

/**
 * A reply without results decodes as an empty list.
 */
@Serializable
data class GifSearchResponse(val results: List<GifDto> = emptyList())

@Serializable
data class LinkPreviewDto(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
)

/**
 * One list per answer, each empty when its key is missing.
 */
@Serializable
data class EventRsvps(
    val going: List<String> = emptyList(),
    val maybe: List<String> = emptyList(),
    @SerialName("not_going") val notGoing: List<String> = emptyList(),
)

/**
 * Counts missing from the reply read as 0 instead of failing the decode.
 */
@Serializable
data class AdminStatsDto(
    @SerialName("total_users") val totalUsers: Int = 0,
    @SerialName("pending_users") val pendingUsers: Int = 0,
    @SerialName("active_users") val activeUsers: Int = 0,
    @SerialName("banned_users") val bannedUsers: Int = 0,
    @SerialName("total_chats") val totalChats: Int = 0,
    @SerialName("total_messages") val totalMessages: Int = 0,
)

/**
 * Body made of the single special_id field.
 */
@Serializable
data class AdminSpecialIdBody(@SerialName("special_id") val specialId: String)
