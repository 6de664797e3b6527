/*
 * Serializable payload pairing a chat ID with an optional pinned message ID, which defaults to
 * null when absent.
 */
package com.example.chatty.ui.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessagePinnedData(
    @SerialName("chat_id")
    val chatId: String,
    @SerialName("pinned_message_id")
    val pinnedMessageId: String? = null
)
