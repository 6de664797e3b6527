/*
 * Serializable storage summary holding message, image, voice and document counts plus a total byte
 * size and its split into media, message text and files.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a zero default, so keys missing from the JSON decode as zero instead of failing.
 */
@Serializable
data class ChatStorageDto(
    @SerialName("message_count") val messageCount: Int = 0,
    @SerialName("image_count") val imageCount: Int = 0,
    @SerialName("voice_count") val voiceCount: Int = 0,
    @SerialName("document_count") val documentCount: Int = 0,
    @SerialName("total_bytes") val totalBytes: Long = 0L,
    @SerialName("media_bytes") val mediaBytes: Long = 0L,
    @SerialName("messages_bytes") val messagesBytes: Long = 0L,
    @SerialName("files_bytes") val filesBytes: Long = 0L,
)
