/*
 * Backs a sticker and GIF picker and uploads chosen files as chat media. Stickers are fetched into
 * a state flow. GIF results come from a debounced search, or from the "trending" feed when the
 * query is blank, and further pages are appended as the user scrolls. The search and paging paths
 * share currentGifPage and canLoadMoreGifs. Uploads copy the content URI into the cache directory,
 * pass the copy to the chat repository, delete it and report the media id through a callback, or
 * show a failure.
 */
package com.example.chatty.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.chatty.container
import com.example.chatty.data.api.GifDto
import com.example.chatty.data.api.StickerDto

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class StickerGifPickerVM : ViewModel() {
    private val stickerRepo = container.stickerGifRepository
    private val chatRepo = container.chatRepository

    private val _stickers = MutableStateFlow<List<StickerDto>>(emptyList())
    val stickers: StateFlow<List<StickerDto>> = _stickers.asStateFlow()

    /**
     * Sharing stops 5000 ms after the last collector leaves, so a brief re-subscription keeps the
     * upstream alive; it reads as an empty set until the first value arrives.
     */
    val favoriteStickers: StateFlow<Set<String>> = container.appPrefs.favoriteStickersFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    val favoriteGifs: StateFlow<Set<String>> = container.appPrefs.favoriteGifsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    private val _gifQuery = MutableStateFlow("")
    val gifQuery: StateFlow<String> = _gifQuery.asStateFlow()

    private val _gifResults = MutableStateFlow<List<GifDto>>(emptyList())
    val gifResults: StateFlow<List<GifDto>> = _gifResults.asStateFlow()

    private val _gifLoading = MutableStateFlow(false)
    val gifLoading: StateFlow<Boolean> = _gifLoading.asStateFlow()

    private val _isGifLoadingMore = MutableStateFlow(false)
    val isGifLoadingMore: StateFlow<Boolean> = _isGifLoadingMore.asStateFlow()

    /**
     * Page of the last GIF batch accepted; every fresh load resets it to 1, and loadMoreGifs
     * advances it only when a batch has items.
     */
    private var currentGifPage = 1
    /**
     * Cleared by a short, empty or failed page, which blocks loadMoreGifs until a fresh load sets
     * it again.
     */
    private var canLoadMoreGifs = true

    /**
     * Holds the latest first-page load, a debounced search or the trending feed, so a newer
     * keystroke can cancel it and a later page can tell whether it still belongs to it.
     */
    private var searchJob: Job? = null

    fun loadStickers() {
        viewModelScope.launch {
            // On failure the previous sticker list stays in place.
            runCatching { stickerRepo.listStickers() }
                .onSuccess { _stickers.value = it }
        }
    }

    fun loadInitialGifs(force: Boolean = false) {
        // Only load if empty or forced
        if (force || _gifResults.value.isEmpty()) {
            searchJob = viewModelScope.launch {
                _gifLoading.value = true
                currentGifPage = 1
                canLoadMoreGifs = true
                // Requests page 1 with 40 items; a result under 15, for example 12, stops further
                // paging.
                runCatching { stickerRepo.searchGifs("trending", 40, 1) }
                    .onSuccess { 
                        _gifResults.value = it
                        if (it.size < 15) canLoadMoreGifs = false
                    }
                    .onFailure { _gifResults.value = emptyList() }
                _gifLoading.value = false
            }
        }
    }

    fun onGifQueryChange(q: String) {
        _gifQuery.value = q
        // Cancelling first means only the last query typed within 400 ms reaches the repository,
        // so typing "ca" then "cat" quickly sends only "cat".
        searchJob?.cancel()
        if (q.isBlank()) {
            // A cleared query returns to the trending feed at once, without the debounce delay.
            loadInitialGifs(force = true)
            return
        }
        searchJob = viewModelScope.launch {
            delay(400) // debounce
            _gifLoading.value = true
            currentGifPage = 1
            canLoadMoreGifs = true
            runCatching { stickerRepo.searchGifs(q, 40, 1) }
                .onSuccess { 
                    _gifResults.value = it
                    if (it.size < 15) canLoadMoreGifs = false
                }
                .onFailure { _gifResults.value = emptyList() }
            _gifLoading.value = false
        }
    }

    fun loadMoreGifs() {
        // Scrolling may call this repeatedly; the call does nothing while a load flag is set or
        // after paging has stopped.
        if (_isGifLoadingMore.value || _gifLoading.value || !canLoadMoreGifs) return
        // Uses the same term as the first page, so a blank query pages through "trending".
        val q = _gifQuery.value.ifBlank { "trending" }
        val nextPage = currentGifPage + 1
        val firstPage = searchJob
        
        viewModelScope.launch {
            _isGifLoadingMore.value = true
            runCatching { stickerRepo.searchGifs(q, 40, nextPage) }
                // A page that comes back after a newer query or trending load started is dropped.
                .takeIf { searchJob === firstPage }
                ?.onSuccess { newGifs ->
                    if (newGifs.isEmpty()) {
                        canLoadMoreGifs = false
                    } else {
                        // Moves from page 1 to page 2 only once page 2 has returned items.
                        currentGifPage = nextPage
                        // GIFs already shown are dropped by id, while items without an id are
                        // always kept because they cannot be compared.
                        val existingIds = _gifResults.value.mapNotNull { it.id }.toSet()
                        val filteredNew = newGifs.filter { it.id == null || !existingIds.contains(it.id) }
                        _gifResults.value = _gifResults.value + filteredNew
                        // Uses the raw batch size, so a full batch of 40 that was entirely
                        // duplicates still allows another page.
                        if (newGifs.size < 15) {
                            canLoadMoreGifs = false
                        }
                    }
                }
                ?.onFailure { 
                    // After a failure, paging stays stopped until a fresh search or trending load.
                    canLoadMoreGifs = false
                }
            _isGifLoadingMore.value = false
        }
    }

    fun uploadImage(context: Context, uri: Uri, onDone: (String, Int?, Int?) -> Unit) {
        viewModelScope.launch {
            runCatching {
                // The timestamp in the name keeps successive uploads from sharing a cache file.
                val tmp = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tmp).use { output -> input.copyTo(output) }
                }

                // Get dimensions for the media object
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds set, only the header is read; outWidth and outHeight are
                // filled and no pixels are allocated.
                BitmapFactory.decodeFile(tmp.absolutePath, opts)
                // A failed decode leaves non-positive sizes, which become null so no dimensions
                // are sent.
                val w = opts.outWidth.takeIf { it > 0 }
                val h = opts.outHeight.takeIf { it > 0 }

                val media = try { chatRepo.uploadMedia(tmp, "image", "image/jpeg", width = w, height = h) } finally { tmp.delete() }
                UploadResult(media.id, w, h)
            }
            .onSuccess { 
                onDone(it.id, it.width, it.height) 
            }
            // A failure to copy, decode or upload is shown; onDone is then not called.
            .onFailure { if (it is CancellationException) throw it; Toast.makeText(context, "Failed to upload image", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Upload any file as a document (image, video, PDF, etc.)
     */
    fun uploadDocument(context: Context, uri: Uri, onDone: (mediaId: String, fileName: String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                // Get file name and mime type
                var fileName = "document"
                var mimeType = "application/octet-stream"
                
                // The display name replaces "document" only when the column exists and the cursor
                // has a row.
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0 && cursor.moveToFirst()) {
                        fileName = cursor.getString(nameIndex)
                    }
                }
                
                // mimeType keeps application/octet-stream when the provider reports no type.
                context.contentResolver.getType(uri)?.let { type ->
                    mimeType = type
                }
                
                // Keep only the last path segment of the provider's name
                val baseName = File(fileName).name

                // If no extension, try to guess from mime type
                val safeName = if (!baseName.contains(".")) {
                    // For example, "scan" with application/pdf becomes "scan.pdf", and an unknown
                    // type gives "scan.bin".
                    val ext = MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(mimeType) ?: "bin"
                    "$baseName.$ext"
                } else {
                    baseName
                }

                val tmp = File(context.cacheDir, "doc_${System.currentTimeMillis()}_$safeName")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tmp).use { output -> input.copyTo(output) }
                }

                // Determine media type based on mime type
                val mediaType = when {
                    // The MIME prefix sets the upload category: "video/mp4" uploads as video, and
                    // a PDF as document.
                    mimeType.startsWith("image/") -> "image"
                    mimeType.startsWith("video/") -> "video"
                    else -> "document"
                }

                val media = try { chatRepo.uploadMedia(tmp, mediaType, mimeType) } finally { tmp.delete() }
                // The callback receives the provider's display name, not the extension-adjusted
                // name used for the cache file.
                media.id to fileName
            }
            .onSuccess { (mediaId, name) ->
                onDone(mediaId, name)
            }
            .onFailure { if (it is CancellationException) throw it; Toast.makeText(context, "Failed to upload file", Toast.LENGTH_SHORT).show() }
        }
    }
}
