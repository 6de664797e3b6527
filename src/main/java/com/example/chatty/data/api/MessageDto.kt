/*
 * Serializable chat message. Structured types (poll, event, checklist) carry their JSON payload in
 * text; media types carry absolute URLs in mediaUrls. createdAt is an ISO-8601 string that sorts
 * as text. status is "sent", "delivered" or "read".
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageDto(
    val id: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("sender_id") val senderId: String? = null,
    val sender: UserDto? = null,
    val type: String = "text",
    val text: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("edited_at") val editedAt: String? = null,
    val status: String = "sent",
    val reactions: List<ReactionDto> = emptyList(),
    val deleted: Boolean = false,
    @SerialName("is_starred") val isStarred: Boolean = false,
    @SerialName("reply_to_id") val replyToId: String? = null,
    @SerialName("media_id") val mediaId: String? = null,
    @SerialName("media_urls") val mediaUrls: List<String> = emptyList(),
    @SerialName("media_mime") val mediaMime: String? = null,
    @SerialName("media_public_id") val mediaPublicId: String? = null,
    @SerialName("duration_ms") val durationMs: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
)
