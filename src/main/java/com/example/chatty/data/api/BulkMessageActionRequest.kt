package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** HTTP-контракт bulk messages. */

@Serializable
data class BulkMessageActionRequest(
    val action: String,
    @SerialName("message_ids") val messageIds: List<String>,
    @SerialName("target_chat_ids") val targetChatIds: List<String> = emptyList(),
)
