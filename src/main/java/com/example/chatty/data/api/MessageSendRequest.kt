/*
 * Serializable body of a message sent over REST (the fallback when the WebSocket send fails, and
 * broadcasts); only type is required.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageSendRequest(
    val type: String,
    @SerialName("text_body") val textBody: String? = null,
    @SerialName("media_id") val mediaId: String? = null,
    @SerialName("reply_to_id") val replyToId: String? = null,
    @SerialName("duration_ms") val durationMs: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
)
