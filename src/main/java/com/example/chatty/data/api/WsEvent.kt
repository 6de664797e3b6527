/*
 * Envelope of every WebSocket frame, both ways: {"type": "...", "data": {...}}. Readers decode data
 * by type.
 */
package com.example.chatty.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class WsEvent(
    val type: String,
    val data: JsonElement? = null,
)
