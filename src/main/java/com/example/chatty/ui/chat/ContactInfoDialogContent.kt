/*
 * Draws the body of a contact info dialog: a media entry, a divider, and a storage entry whose
 * subtitle sums up message count and size, with an optional details block below it. Its state
 * lives in three MutableState holders passed in by the caller: storage is null until data arrives,
 * showStorageDetails is flipped by the storage entry, and confirmClear is raised by the clear
 * button. Reading these holders during composition means that changes made elsewhere redraw the
 * content. The class only writes flags and calls callbacks; it never loads or deletes data itself.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the callbacks and shared state so that an instance can be invoked like a composable
 * function through its invoke operator.
 */
internal class ContactInfoDialogContent(
    private val onDismiss: () -> Unit,
    private val onOpenMediaHub: () -> Unit,
    private val storage: androidx.compose.runtime.MutableState<com.example.chatty.data.api.ChatStorageDto?>,
    private val showStorageDetails: androidx.compose.runtime.MutableState<Boolean>,
    private val confirmClear: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = androidx.compose.ui.Modifier,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
                // The click runs onDismiss before onOpenMediaHub, so the dialog is told to close
                // before the hub is opened.
                InfoActionRow(
                    icon = Icons.Default.PermMedia,
                    title = "Media, Links & Docs",
                    subtitle = "View shared photos, videos, files & links",
                    onClick = {
                        onDismiss()
                        onOpenMediaHub()
                    }
                )

                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))

                // Reads the state once so that the subtitle and the details block see the same
                // snapshot within one composition.
                val st = storage.value
                // A click flips showStorageDetails even while storage is null; the details then
                // appear as soon as data arrives.
                InfoActionRow(
                    icon = Icons.Default.Storage,
                    title = "Storage Managing",
                    subtitle = if (st != null) {
                        // Converts bytes to megabytes with a divisor of 1024 × 1024, so 1,572,864
                        // bytes gives 1.5.
                        val mb = st.totalBytes.toDouble() / (1024.0 * 1024.0)
                        // Locale.US keeps a dot as the decimal separator on every device; with 1.5
                        // MB and 42 messages this gives "42 messages · 1.50 MB".
                        String.format(java.util.Locale.US, "%d messages · %.2f MB", st.messageCount, mb)
                    } else {
                        "Loading storage..."
                    },
                    onClick = {
                        showStorageDetails.value = !showStorageDetails.value
                    }
                )

                // The details block needs both the toggle and loaded data; a null storage shows
                // nothing here, whatever the flag says.
                if (showStorageDetails.value && st != null) {
                    val mb = st.totalBytes.toDouble() / (1024.0 * 1024.0)
                    Column(
                        modifier = androidx.compose.ui.Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                        horizontalAlignment = androidx.compose.ui.Alignment.Start
                    ) {
                        Text(
                            text = "Messages: ${st.messageCount}  •  Images: ${st.imageCount}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "Voice notes: ${st.voiceCount}  •  Documents: ${st.documentCount}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = String.format(java.util.Locale.US, "Total size: %.2f MB", mb),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                        )
                        // This only sets confirmClear to true; nothing in this class resets it or
                        // clears any data.
                        TextButton(
                            onClick = { confirmClear.value = true },
                            colors = androidx.compose.material3.ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) {
                            // A null contentDescription leaves the icon unannounced, since the
                            // Text beside it already labels the button.
                            androidx.compose.material3.Icon(
                                Icons.Default.Delete,
                                contentDescription = null,
                                modifier = androidx.compose.ui.Modifier.padding(end = 6.dp)
                            )
                            Text("Clear chat cache")
                        }
                    }
                }

        }
    }
}
