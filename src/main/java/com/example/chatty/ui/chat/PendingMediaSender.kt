/*
 * Each UriMedia item is copied from its content URI into a cache file, which is uploaded through
 * container.chatRepository.uploadMedia and then deleted. The upload result is then passed to
 * chatInputBarSendUploaded. UrlMedia items need no upload and go straight to chatInputBarSendUrl.
 * Those helpers pick which of the gif, image or document callbacks to call. Items are handled strictly in list order, and each
 * item's callback runs before the next item starts.
 */
package com.example.chatty.ui.chat

import android.content.Context
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState
import com.example.chatty.container
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads and sends the pending pasted media one item at a time, then clears
 * the uploading flag on the main thread. Failures stop the loop but the flag
 * is still cleared.
 */
internal class PendingMediaSender(
    private val listToSend: List<PendingPastedMedia>,
    private val context: Context,
    private val onGifSent: (gifUrl: String) -> Unit,
    private val onImageSent: (imageUrl: String, width: Int?, height: Int?) -> Unit,
    private val onDocumentSent: (documentUrl: String, fileName: String) -> Unit,
    private val isUploadingPending: MutableState<Boolean>
) {
    /**
     * Must be called from a coroutine; the copy and the upload call run on the caller's
     * dispatcher, and only the callbacks and the reset switch to Main.
     */
    suspend fun sendAll() {
        runCatching {
            for (item in listToSend) {
                when (item) {
                    is PendingPastedMedia.UriMedia -> {
                        // For example, "image/png" gives "png". An unknown MIME type gives "mp4"
                        // for video items and "bin" for all others.
                        val ext = MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(item.mimeType)
                            ?: if (item.type == "video") "mp4" else "bin"
                        val displayName = item.fileName.substringAfterLast('/')
                        // A display name of "clip" becomes "clip.mp4", while "photo.jpg" is kept
                        // as it is.
                        val base = if (displayName.contains(".")) displayName else "$displayName.$ext"
                        // The result looks like "pasted_<millis>_clip.mp4", so repeated pastes of
                        // the same name get different cache files.
                        val fileName = "pasted_${System.currentTimeMillis()}_$base"
                        val tmp = File(context.cacheDir, fileName)
                        // Copy the content URI into a cache file; if it cannot be opened the empty path is uploaded as is.
                        context.contentResolver.openInputStream(item.uri)?.use { `in` ->
                            FileOutputStream(tmp).use { out -> `in`.copyTo(out) }
                        }
                        // Video items are uploaded with the "document" type too; only "image"
                        // items keep their own type.
                        val uploadType = if (item.type == "image") "image" else "document"
                        val uploaded = try { container.chatRepository.uploadMedia(tmp, uploadType, item.mimeType) } finally { tmp.delete() }
                        withContext(Dispatchers.Main) {
                            chatInputBarSendUploaded(item, onGifSent, uploaded, onImageSent, onDocumentSent)
                        }
                    }
                    is PendingPastedMedia.UrlMedia -> {
                        withContext(Dispatchers.Main) {
                            chatInputBarSendUrl(item, onGifSent, onImageSent, onDocumentSent)
                        }
                    }
                }
            }
        }
        // This runs after runCatching, so it is reached whether the loop completed or threw.
        withContext(Dispatchers.Main) { chatInputBarResetUploading(isUploadingPending) }
    }
}
