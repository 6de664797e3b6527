package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Одна медиа-запись.
 */
@Serializable
data class MediaDto(
    val id: String = "",
    val type: String = "",
    val filename: String = "",
    @SerialName("original_name") val originalName: String? = null,
    @SerialName("mime_type") val mimeType: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("duration_ms") val durationMs: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val url: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
