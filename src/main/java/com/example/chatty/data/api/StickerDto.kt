/*
 * Serializable sticker record whose five required string fields use their property names as JSON
 * keys.
 */
package com.example.chatty.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StickerDto(
    val id: String,
    val pack: String,
    val name: String,
    val filename: String,
    val url: String
)
