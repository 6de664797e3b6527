/*
 * Clears the shared upload-pending flag by setting its state to false.
 */
package com.example.chatty.ui.chat

import androidx.compose.runtime.MutableState

internal suspend fun chatInputBarResetUploading(isUploadingPending: MutableState<Boolean>) {
    isUploadingPending.value = false
}
