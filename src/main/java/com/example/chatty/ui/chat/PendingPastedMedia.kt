/*
 * Holds pasted media before use, either as a Uri with a MIME type and optional byte size, or as a
 * bare URL string.
 */
package com.example.chatty.ui.chat

import android.net.Uri

/**
 * Internal, so the input bar and the sender helpers can create and match these two variants.
 */
internal sealed class PendingPastedMedia {
    abstract val type: String
    abstract val fileName: String

    data class UriMedia(
        val uri: Uri,
        override val type: String,
        override val fileName: String,
        val mimeType: String,
        val sizeBytes: Long? = null
    ) : PendingPastedMedia()

    data class UrlMedia(
        val url: String,
        override val type: String,
        override val fileName: String
    ) : PendingPastedMedia()
}
