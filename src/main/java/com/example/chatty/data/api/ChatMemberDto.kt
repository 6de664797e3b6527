/*
 * Serializable chat member: the user and their role in the chat (owner, admin or member).
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMemberDto(
    @SerialName("user_id") val userId: String,
    val user: UserDto,
    val role: String = "member",
)
