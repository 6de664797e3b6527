/*
 * Carries a chat-scoped JSON payload whose snake_case keys map onto Kotlin properties.
 */
package com.example.chatty.ui.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only chatId is required; absent fields decode as null.
 */
@Serializable
data class ReadData(
    @SerialName("chat_id") val chatId: String,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("read_message_ids") val readMessageIds: List<String>? = null,
    val status: String? = null,
)
