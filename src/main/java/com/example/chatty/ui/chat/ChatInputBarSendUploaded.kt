/*
 * Sends an already uploaded media item through one of three callbacks, chosen by the item's type.
 * Each callback receives the uploaded id.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MediaDto

internal suspend fun chatInputBarSendUploaded(
    mediaItem: PendingPastedMedia,
    onGifSent: (String) -> Unit,
    uploaded: MediaDto,
    onImageSent: (String, Int?, Int?) -> Unit,
    onDocumentSent: (String, String) -> Unit,
) {
    // Any type other than gif or image is sent as a document with its file name. Images get null
    // for both Int arguments. A non-UriMedia item throws ClassCastException.
    when ((mediaItem as PendingPastedMedia.UriMedia).type) {
        "gif" -> onGifSent.invoke(uploaded.id)
        "image" -> onImageSent.invoke(uploaded.id, null, null)
        else -> onDocumentSent.invoke(uploaded.id, mediaItem.fileName)
    }
}
