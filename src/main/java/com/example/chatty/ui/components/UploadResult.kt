package com.example.chatty.ui.components

/**
 * Uploaded media id with optional width and height.
 */
internal data class UploadResult(
    val id: String,
    val width: Int?,
    val height: Int?
)
