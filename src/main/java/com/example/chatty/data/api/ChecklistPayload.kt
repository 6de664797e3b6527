/*
 * Holds a titled checklist; absent keys decode to an empty title and no items.
 */
package com.example.chatty.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistPayload(
    val title: String = "",
    val items: List<ChecklistItemPayload> = emptyList()
)
