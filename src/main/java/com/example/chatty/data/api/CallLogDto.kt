package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of the call log.
 */
@Serializable
data class CallLogDto(
    val id: String,
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("call_type") val callType: String,
    val status: String,
    @SerialName("is_group") val isGroup: Boolean = false,
    val direction: String,
    @SerialName("duration_seconds") val durationSeconds: Int = 0,
    @SerialName("started_at") val startedAt: String,
    @SerialName("answered_at") val answeredAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    val peer: UserDto? = null,
)
