/*
 * Serializable export response; text and count are both required, having no defaults.
 */
package com.example.chatty.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatExportResponse(
    val text: String,
    val count: Int,
)
