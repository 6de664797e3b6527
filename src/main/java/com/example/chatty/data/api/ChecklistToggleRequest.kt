/*
 * Request body naming one checklist item, serialized under the JSON key item_id.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChecklistToggleRequest(
    @SerialName("item_id") val itemId: String
)
