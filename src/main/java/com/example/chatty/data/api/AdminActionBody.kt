package com.example.chatty.data.api

import kotlinx.serialization.Serializable

/**
 * Request body for admin actions that accept an optional free-text reason.
 */
@Serializable
data class AdminActionBody(
    val reason: String? = null,
)
