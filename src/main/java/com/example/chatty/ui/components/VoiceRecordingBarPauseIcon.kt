/*
 * Renders the pause/resume glyph from a caller-owned boolean state and recomposes when that state
 * changes; it handles no clicks itself.
 */
package com.example.chatty.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Pause/resume icon of the recording bar; shows "play" while recording is paused.
 */
@Composable
internal fun VoiceRecordingBarPauseIcon(isPausedState: MutableState<Boolean>) {
    Icon(
        imageVector = if (isPausedState.value) Icons.Default.PlayArrow else Icons.Default.Pause,
        contentDescription = if (isPausedState.value) "Resume" else "Pause",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
