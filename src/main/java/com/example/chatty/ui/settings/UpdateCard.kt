/*
 * Shows an update-check row. Tapping it launches a coroutine that asks AuthRepository for the
 * latest release. On success the result goes into the caller-owned showUpdateDialog state. On
 * failure a short toast shows the error message.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.chatty.data.api.AppLatestDto
import com.example.chatty.data.repo.AuthRepository
import com.example.chatty.ui.theme.ChattyGradientEnd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card content for the update check.
 */
@Composable
internal fun ColumnScope.UpdateCard(
    scope: CoroutineScope,
    authRepo: AuthRepository,
    context: Context,
    showUpdateDialog: MutableState<AppLatestDto?>
) {
    // The version text is a fixed literal, not read from the installed package, so it changes only
    // when this string is edited.
    SettingsItem(
        icon = Icons.Default.SystemUpdate,
        title = "Check for Updates",
        subtitle = "Current version: v1.0.32 (32)",
        tint = ChattyGradientEnd,
        onClick = { onCheckUpdateClick(scope, authRepo, showUpdateDialog, context) }
    )
}

/**
 * Fetches the latest app version and shows the update dialog, or a toast on failure.
 */
private fun onCheckUpdateClick(
    scope: CoroutineScope,
    authRepo: AuthRepository,
    showUpdateDialog: MutableState<AppLatestDto?>,
    context: Context
) {
    scope.launch {
        // runCatching sends any exception thrown by the fetch to onFailure instead of letting it
        // propagate out of the launched coroutine.
        runCatching {
            authRepo.getLatestAppVersion()
        }.onSuccess {
            showUpdateDialog.value = it
        }.onFailure {
            // The message is interpolated as is, so an exception with no message shows the text
            // "null".
            Toast.makeText(context, "Update check failed: ${it.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
