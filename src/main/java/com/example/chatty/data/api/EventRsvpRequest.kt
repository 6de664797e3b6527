/*
 * Serializable request body holding a single required RSVP status string.
 */
package com.example.chatty.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EventRsvpRequest(
    val status: String,
)
