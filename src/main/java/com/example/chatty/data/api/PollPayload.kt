/*
 * Poll question and its options; absent keys decode to defaults, so allowMultiple stays false
 * unless sent.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PollPayload(
    val question: String = "",
    @SerialName("allow_multiple") val allowMultiple: Boolean = false,
    val options: List<PollOptionPayload> = emptyList(),
)
