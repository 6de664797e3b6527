/*
 * Serializable request body holding one emoji string, encoded under the key emoji.
 */
package com.example.chatty.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(
    val emoji: String,
)
