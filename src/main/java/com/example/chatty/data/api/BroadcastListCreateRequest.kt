/*
 * JSON body for creating a broadcast list, with the recipient IDs sent under the recipient_ids
 * key.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BroadcastListCreateRequest(
    val title: String,
    @SerialName("recipient_ids")
    val recipientIds: List<String>,
)
