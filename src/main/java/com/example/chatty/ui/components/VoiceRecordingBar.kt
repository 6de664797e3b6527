/*
 * The bar shown while a voice note is recorded: cancel, the running length, pause/resume, the
 * hands-free lock and send. The recording is started by the input bar's mic button (hold to
 * record); releasing the mic sends unless the lock is on, and then the bar's own buttons finish it.
 * Sending stops the recorder and uploads the file with its duration (uploadVoiceNote), which
 * closes the bar in every case.
 */
package com.example.chatty.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** "m:ss" for a length in milliseconds: 65_000 gives "1:05". */
fun formatVoiceDuration(ms: Int): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/**
 * Stops [manager] and uploads and sends the note; a recording under 400 ms or an empty file is
 * dropped and only closes the bar.
 */
internal suspend fun finishVoiceNote(
    manager: VoiceRecordingManager,
    isUploadingState: MutableState<Boolean>,
    onSend: (String, Int) -> Unit,
    context: Context,
    onClose: () -> Unit,
) {
    val result = manager.stop() ?: return onClose()
    isUploadingState.value = true
    try {
        uploadVoiceNote(result, onSend, context, onClose)
    } finally {
        isUploadingState.value = false
    }
}

@Composable
internal fun VoiceRecordingBar(
    manager: VoiceRecordingManager,
    isPausedState: MutableState<Boolean>,
    isLockedState: MutableState<Boolean>,
    isUploadingState: MutableState<Boolean>,
    onSend: (String, Int) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var elapsed by remember { mutableIntStateOf(0) }
    LaunchedEffect(manager) {
        while (true) {
            elapsed = manager.getEffectiveDurationMs()
            delay(200)
        }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { manager.cancel(); onClose() }, enabled = !isUploadingState.value) {
            Icon(Icons.Default.Delete, contentDescription = "Cancel recording", tint = MaterialTheme.colorScheme.error)
        }
        Icon(
            Icons.Default.FiberManualRecord, contentDescription = null, modifier = Modifier.size(12.dp),
            tint = if (isPausedState.value) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
        )
        Text(formatVoiceDuration(elapsed), Modifier.padding(start = 8.dp).weight(1f))
        IconButton(onClick = {
            if (isPausedState.value) manager.resume() else manager.pause()
            isPausedState.value = manager.isPaused
        }) { VoiceRecordingBarPauseIcon(isPausedState) }
        IconButton(onClick = {
            isLockedState.value = !isLockedState.value
            manager.isLocked = isLockedState.value
        }) { VoiceRecordingBarLockIcon(isLockedState) }
        FilledIconButton(
            onClick = { scope.launch { finishVoiceNote(manager, isUploadingState, onSend, context, onClose) } },
            enabled = !isUploadingState.value,
            shape = CircleShape,
        ) { VoiceRecordingBarSendIcon(isUploadingState) }
    }
}
