/*
 * Draws the update dialog's confirm button: with a newer release it shows Update Now, otherwise
 * OK, which clears the shared dialog state. The label and enabled flag read downloadingUpdate, so
 * they follow the download as the caller's state changes. A click checks install permission first.
 * Without it, the user is sent to the system setting; with it, progress and error are reset and
 * the download runs in the given scope.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.chatty.data.api.AppLatestDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateDialogConfirmButton(
    private val hasNewer: Boolean,
    private val context: Context,
    private val downloadingUpdate: MutableState<Boolean>,
    private val downloadError: MutableState<String?>,
    private val downloadProgress: MutableFloatState,
    private val scope: CoroutineScope,
    private val latest: AppLatestDto,
    private val showUpdateDialog: MutableState<AppLatestDto?>
) {
    @Composable
    operator fun invoke() {
        if (hasNewer) {
            // Disabled while downloading, so a second tap cannot start another download.
            // Remembered so recompositions reuse one click lambda while these keys stay equal.
            val onClick = remember(context, downloadingUpdate, downloadError, downloadProgress, scope, latest) {
                 {
                     onUpdateClick(context, scope, downloadingUpdate, downloadError, downloadProgress, latest, showUpdateDialog)
                 }
            }
            Button(
                onClick = onClick,
                enabled = !downloadingUpdate.value,
                content = { 
                     Text(if (downloadingUpdate.value) "Downloading…" else "Update Now")
                }
            )
        } else {
            // Clears the shared dialog state; the caller reads the same holder.
            val onClick = remember {
                { showUpdateDialog.value = null }
            }
            TextButton(
                onClick = onClick,
                content = { Text("OK") }
            )
        }
    }

    private fun onUpdateClick(
        context: Context,
        scope: CoroutineScope,
        downloadingUpdate: MutableState<Boolean>,
        downloadError: MutableState<String?>,
        downloadProgress: MutableFloatState,
        latest: AppLatestDto,
        showUpdateDialog: MutableState<AppLatestDto?>
    ) {
        // Without install permission, send the user to the system setting instead of downloading
        if (!context.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(
                context,
                "Please allow Chatty to install updates, then tap Update Now again.",
                Toast.LENGTH_LONG
            ).show()
            // Failures of startActivity, such as no activity for the settings action, are
            // swallowed so the click never crashes.
            runCatching {
                val settingsIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(settingsIntent)
            }
        } else {
            // Set before launching so the button disables at once and no error or progress from an
            // earlier attempt shows.
            downloadingUpdate.value = true
            downloadError.value = null
            downloadProgress.floatValue = 0f
            scope.launch {
                downloadAndInstallUpdate(latest, context, downloadProgress, downloadingUpdate, showUpdateDialog, downloadError)
            }
        }
    }
}
