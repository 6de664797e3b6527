/*
 * Serializable payload naming a chat and message by id; the JSON keys are chat_id and message_id.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageDeletedData(
    @SerialName("chat_id") val chatId: String,
    @SerialName("message_id") val messageId: String,
)
