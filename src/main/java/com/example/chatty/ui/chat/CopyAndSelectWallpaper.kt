/*
 * Copies a picked image with copyWallpaperToFilesDir, passes the stored URI to onSelect, and shows
 * any copy failure as a short toast. The copy lives in the app's files, so the wallpaper stays when
 * the gallery's grant on the picked URI ends.
 */
package com.example.chatty.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a wallpaper to internal storage and selects it.
 */
internal suspend fun copyAndSelectWallpaper(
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

/**
 * Copies the image at [uri] to files/wallpapers under a new name and returns the copy's file URI,
 * or null when the image cannot be opened.
 */
internal suspend fun copyWallpaperToFilesDir(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    val input = context.contentResolver.openInputStream(uri) ?: return@withContext null
    val dir = File(context.filesDir, "wallpapers").apply { mkdirs() }
    val file = File(dir, "gallery_${System.currentTimeMillis()}")
    input.use { src -> file.outputStream().use { src.copyTo(it) } }
    Uri.fromFile(file).toString()
}
