/*
 * Carries one checklist entry to and from JSON, renaming snake_case keys like assignee_id through
 * SerialName.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every field has a default, keys absent from the JSON decode as empty text, false or
 * null.
 */
@Serializable
data class ChecklistItemPayload(
    val id: String = "",
    val text: String = "",
    @SerialName("assignee_id") val assigneeId: String = "",
    @SerialName("assignee_name") val assigneeName: String = "",
    val done: Boolean = false,
    @SerialName("completed_by") val completedBy: String? = null,
    @SerialName("completed_at") val completedAt: String? = null
)
