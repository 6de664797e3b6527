/*
 * Serializable reaction: one user's emoji on a message.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReactionDto(
    val emoji: String,
    @SerialName("user_id") val userId: String,
    val username: String? = null,
)
