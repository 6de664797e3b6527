/*
 * Decodes a broadcast list from JSON with snake_case keys. A missing recipient_ids key gives an
 * empty list, and createdAt stays an unparsed string.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BroadcastListDto(
    val id: String,
    @SerialName("owner_id")
    val ownerId: String,
    val title: String,
    @SerialName("recipient_ids")
    val recipientIds: List<String> = emptyList(),
    @SerialName("created_at")
    val createdAt: String,
)
