/*
 * Copies a picked image with copyWallpaperToFilesDir, passes the stored URI to onSelect, and shows
 * any copy failure as a short toast.
 */
package com.example.chatty.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast

/**
 * Copies a wallpaper to internal storage and selects it.
 */
private suspend fun copyAndSelectWallpaper(
    context: Context,
    uri: Uri,
    onSelect: (String?) -> Unit,
) {
    // Only the copy is wrapped, so onSelect runs just after success and its own exceptions
    // propagate.
    runCatching {
        copyWallpaperToFilesDir(context, uri)
    }.onSuccess { storedUri ->
        onSelect(storedUri)
    }.onFailure { throwable ->
        Toast.makeText(context, "Failed to load image: ${throwable.message}", Toast.LENGTH_SHORT).show()
    }
}
