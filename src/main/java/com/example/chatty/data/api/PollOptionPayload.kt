/*
 * One poll option with the ids of its voters; absent keys decode to empty values.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PollOptionPayload(
    val id: String = "",
    val text: String = "",
    @SerialName("voter_ids") val voterIds: List<String> = emptyList(),
)
