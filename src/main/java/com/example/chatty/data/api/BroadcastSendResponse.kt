/*
 * Holds the server's reply to a broadcast send, decoded with kotlinx.serialization; every field
 * has a default, so missing keys still decode.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys sent_count and chat_ids map onto the camelCase properties.
 */
@Serializable
data class BroadcastSendResponse(
    val status: String = "ok",
    @SerialName("sent_count") val sentCount: Int = 0,
    @SerialName("chat_ids") val chatIds: List<String> = emptyList(),
)
