/*
 * Serializable payload that maps the JSON key chat_id and a nested UserDto.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberJoinedData(
    @SerialName("chat_id") val chatId: String,
    val user: UserDto
)
