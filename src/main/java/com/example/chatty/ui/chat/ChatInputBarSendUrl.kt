/*
 * Sends a URL-backed pending media item by passing its URL to the callback that matches its type.
 */
package com.example.chatty.ui.chat

internal suspend fun chatInputBarSendUrl(
    mediaItem: PendingPastedMedia,
    onGifSent: (String) -> Unit,
    onImageSent: (String, Int?, Int?) -> Unit,
    onDocumentSent: (String, String) -> Unit,
) {
    // The item must be UrlMedia, or the cast throws. Unknown types fall through to the document
    // callback along with the file name.
    when ((mediaItem as PendingPastedMedia.UrlMedia).type) {
        "gif" -> onGifSent.invoke(mediaItem.url)
        "image" -> onImageSent.invoke(mediaItem.url, null, null)
        else -> onDocumentSent.invoke(mediaItem.url, mediaItem.fileName)
    }
}
