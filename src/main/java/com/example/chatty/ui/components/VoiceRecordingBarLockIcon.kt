/*
 * Draws the recording bar's lock icon from a boolean state owned by the caller. Reading its value
 * during composition makes the icon recompose whenever the caller flips the lock.
 */
package com.example.chatty.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lock icon of the recording bar, highlighted while hands-free recording is locked.
 */
@Composable
internal fun VoiceRecordingBarLockIcon(isLockedState: MutableState<Boolean>) {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = if (isLockedState.value) "Unlock" else "Lock hands-free",
        modifier = Modifier.size(18.dp),
        tint = if (isLockedState.value) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
}
