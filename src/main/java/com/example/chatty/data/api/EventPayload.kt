/*
 * Serializable event data; every field has a default, so JSON with missing keys decodes to empty
 * values, and starts_at maps to startsAt.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventPayload(
    val title: String = "",
    val description: String = "",
    @SerialName("starts_at") val startsAt: String = "",
    val location: String = "",
    val rsvps: EventRsvps = EventRsvps(),
)
