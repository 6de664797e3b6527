/*
 * Serializable chat-creation body: memberIds maps to JSON key member_ids; title defaults null,
 * members empty.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatCreateRequest(
    val type: String,
    val title: String? = null,
    @SerialName("member_ids") val memberIds: List<String> = emptyList(),
)
