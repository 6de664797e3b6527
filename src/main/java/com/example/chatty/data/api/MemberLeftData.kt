/*
 * Serializable payload with two string fields, read from the JSON keys chat_id and user_id.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberLeftData(
    @SerialName("chat_id") val chatId: String,
    @SerialName("user_id") val userId: String
)
