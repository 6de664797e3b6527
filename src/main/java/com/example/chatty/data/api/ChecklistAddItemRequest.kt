/*
 * Serializable request body for adding a checklist item, with JSON keys assignee_id and text.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChecklistAddItemRequest(
    @SerialName("assignee_id") val assigneeId: String,
    val text: String,
)
