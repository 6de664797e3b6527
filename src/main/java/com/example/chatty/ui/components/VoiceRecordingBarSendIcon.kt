/*
 * Switches the recording bar's send-button content between a spinner and a send arrow, driven by a
 * caller-owned upload flag. Both are 20 dp and tinted onPrimary, so the button keeps its size and
 * contrast as they swap.
 */
package com.example.chatty.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Custom send icon that shows CircularProgressIndicator when uploading.
 */
@Composable
internal fun VoiceRecordingBarSendIcon(isUploadingState: MutableState<Boolean>) {
    // While the flag is true, the spinner replaces the arrow, so no send glyph shows during an
    // upload.
    if (isUploadingState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send voice note",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }
}
