/*
 * Serializable request body with a single text field, encoded under the key text.
 */
package com.example.chatty.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MessageEditRequest(
    val text: String,
)
