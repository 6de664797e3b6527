/*
 * Runs the picked URI through copyUriToTempFile and uploads the result with its MIME type, then
 * stores the returned user in me. A failure in the copy, type lookup or upload is caught and shown
 * in a toast.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.repo.AuthRepository

internal suspend fun uploadAvatar(
    context: Context,
    uri: Uri,
    repository: AuthRepository,
    me: MutableState<UserDto?>
) {
    val result = runCatching {
        val tmp = copyUriToTempFile(context, uri, "avatar_upload.jpg")
        // Falls back to image/jpeg when the resolver reports no type.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        repository.uploadMyAvatar(tmp, mime)
    }

    result.onSuccess { updated ->
                    me.value = updated
                    Toast.makeText(context, "Profile photo updated", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { e ->
        Toast.makeText(context, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
