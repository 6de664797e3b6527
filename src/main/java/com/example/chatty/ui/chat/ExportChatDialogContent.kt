/*
 * Renders the body of a chat-export dialog from caller-owned state: a header with the message
 * count and a close button, then either a loading spinner or a scrollable preview of the export
 * text with Copy and Share buttons. The caller owns the three MutableState holders and updates
 * them, and reading their values during composition makes the dialog recompose on each change.
 * While loading is true, the count, preview and buttons are hidden, so the user can neither copy
 * nor share until the export text has been set and loading cleared. Both actions read exportText
 * at click time rather than capturing it once.
 */
package com.example.chatty.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own, and any state it shows comes from the holders passed in; onDismiss is
 * called only by the close button, so closing in other ways is up to the caller.
 */
internal class ExportChatDialogContent(
    private val onDismiss: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val msgCount: MutableState<Int>,
    private val exportText: MutableState<String>,
    private val context: Context,
    private val chatTitle: String,
) {
    /**
     * Called as a composable function on an instance, so every recomposition reads loading,
     * msgCount and exportText afresh.
     */
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier =
                Modifier.padding(18.dp),
            content = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(imageVector = Icons.Default.Download, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(10.dp))
                    // The weight makes the title column take the width left after the icon, the
                    // spacer and the close button, which keeps the close button at the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Export Chat History", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                        // The count line shows only once loading is false, so a count from a
                        // previous export is never shown beside the spinner.
                        if (!loading.value) {
                            Text(
                                "${msgCount.value} messages • Ready to share",
                                color = MaterialTheme.colorScheme.outline,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(24.dp),
                        content = {
                            Icon(imageVector = Icons.Default.Close, contentDescription = null)
                        },
                    )
                }
                Spacer(Modifier.height(14.dp))
                if (loading.value) {
                    // The weight lets the spinner box fill the height the header leaves in the
                    // column, so the dialog keeps the same shape as the preview it replaces.
                    Box(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                        content = {
                            CircularProgressIndicator()
                        },
                    )
                } else {
                    // Fills the same weighted space as the spinner; the Text inside scrolls within
                    // its 12dp padding, so a long export stays inside the rounded box.
                    Surface(
                        modifier =
                            Modifier.weight(1f).fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                        content = {
                            // Scrollable preview of the exported text
                            Text(
                                exportText.value,
                                modifier = Modifier.padding(12.dp).verticalScroll(rememberScrollState()),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        },
                    )
                    Spacer(Modifier.height(14.dp))
                    // Both buttons take weight 1f, so they split the row equally after the 10dp
                    // gap.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                        content = {
                            val copyToClipboard =
                                remember(
                                    context,
                                ) {
                                    {
                                        // The clipboard service is looked up with a safe cast; if
                                        // it yields null, no clip is set, but the toast below
                                        // still appears.
                                        val clipboardManager =
                                            context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                        clipboardManager?.setPrimaryClip(
                                            ClipData.newPlainText("Chat History", exportText.value),
                                        )
                                        Toast.makeText(context, "Chat history copied to clipboard!", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            OutlinedButton(
                                onClick = copyToClipboard,
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(10.dp),
                                content = {
                                    Text("Copy")
                                },
                            )
                            val share =
                                remember(
                                    chatTitle,
                                    context,
                                ) {
                                    {
                                        // The lambda is remembered on chatTitle and context only;
                                        // exportText is not a key because its value is read when
                                        // the button is clicked.
                                        val sendIntent =
                                            Intent().apply {
                                                // The standard ACTION_SEND action, with the
                                                // EXTRA_TITLE and EXTRA_TEXT extras and a text/plain
                                                // type, lets any app that shares plain text receive
                                                // the export.
                                                action = Intent.ACTION_SEND
                                                putExtra(Intent.EXTRA_TITLE, "Chatty Export - $chatTitle")
                                                putExtra(Intent.EXTRA_TEXT, exportText.value)
                                                type = "text/plain"
                                            }
                                        // Wrapping the intent in a chooser shows the system picker
                                        // titled "Share Chat History" on every click, rather than
                                        // opening one app directly.
                                        val shareIntent = Intent.createChooser(sendIntent, "Share Chat History")
                                        context.startActivity(shareIntent)
                                    }
                                }
                            Button(
                                onClick = share,
                                modifier =
                                    Modifier.weight(1f),
                                shape = RoundedCornerShape(10.dp),
                                content = {
                                    Text("Share")
                                },
                            )
                        },
                    )
                }
            },
        )
    }
}
