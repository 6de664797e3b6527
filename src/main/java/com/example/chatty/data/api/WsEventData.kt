/*
 * Serializable payloads of the typing, presence and reaction WebSocket events.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * is_typing defaults to true, so an event that omits the flag counts as typing; username falls
 * back to an empty string.
 */
@Serializable
data class TypingData(
    @SerialName("chat_id") val chatId: String,
    @SerialName("user_id") val userId: String,
    val username: String = "",
    @SerialName("is_typing") val isTyping: Boolean = true,
)

/**
 * isOnline is required; lastSeen may be absent.
 */
@Serializable
data class PresenceData(
    @SerialName("user_id") val userId: String,
    @SerialName("is_online") val isOnline: Boolean,
    @SerialName("last_seen") val lastSeen: String? = null,
)

/**
 * The reactions list is empty when the key is missing.
 */
@Serializable
data class MessageReactionData(
    @SerialName("chat_id") val chatId: String,
    @SerialName("message_id") val messageId: String,
    val reactions: List<ReactionDto> = emptyList(),
)
