/*
 * The chat's bottom bar: the edit and reply banners, the attachment panel when it is open, and the
 * row with the attachment toggle, the text field and the send button. The field's placeholder
 * tells the connection state while the socket is not connected; sends then go over REST. The
 * media callbacks (voice, image, video, GIF, sticker, document) are handed in for the attachment
 * pickers and the recorder.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.chatty.R
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.ws.WsConnectionState

@Composable
fun ChatInputBar(
    draft: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onToggleAttachments: () -> Unit,
    onVoiceSent: (String, Int) -> Unit,
    onImageSent: (String, Int?, Int?) -> Unit,
    onVideoSent: (String) -> Unit,
    onGifSent: (String) -> Unit,
    onStickerSent: (String) -> Unit,
    onDocumentSent: (String, String) -> Unit,
    onOpenContact: () -> Unit,
    onOpenLocation: () -> Unit,
    onOpenPoll: () -> Unit,
    onOpenEvent: () -> Unit,
    onOpenChecklist: () -> Unit,
    isGroup: Boolean,
    attachmentOpen: Boolean,
    hasMicPermission: Boolean,
    onRequestMic: () -> Unit,
    connectionState: WsConnectionState,
    editingMessage: MessageDto?,
    onCancelEdit: () -> Unit,
    replyingTo: MessageDto?,
    onCancelReply: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().imePadding().navigationBarsPadding(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
    ) {
        Column {
            // Editing wins over replying: the submit action edits while a message is being edited.
            if (editingMessage != null) {
                InputBanner("Editing message", editingMessage.text.orEmpty(), onCancelEdit)
            } else if (replyingTo != null) {
                val who = replyingTo.sender?.displayName?.ifBlank { null } ?: replyingTo.sender?.username.orEmpty()
                InputBanner("Reply to $who", formatStructuredMessagePreview(replyingTo.type, replyingTo.text), onCancelReply)
            }
            if (attachmentOpen) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    AssistChip(onClick = onOpenContact, label = { Text("Contact") }, modifier = Modifier.padding(end = 4.dp))
                    AssistChip(onClick = onOpenLocation, label = { Text("Location") }, modifier = Modifier.padding(end = 4.dp))
                    AssistChip(onClick = onOpenPoll, label = { Text("Poll") }, modifier = Modifier.padding(end = 4.dp))
                    AssistChip(onClick = onOpenEvent, label = { Text("Event") }, modifier = Modifier.padding(end = 4.dp))
                    AssistChip(onClick = onOpenChecklist, label = { Text("Checklist") })
                }
            }
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onToggleAttachments) {
                    Icon(if (attachmentOpen) Icons.Rounded.Close else Icons.Rounded.Add, contentDescription = "Attach")
                }
                val hint = when (connectionState) {
                    WsConnectionState.CONNECTED -> stringResource(R.string.message_hint)
                    WsConnectionState.CONNECTING -> stringResource(R.string.connecting)
                    else -> stringResource(R.string.disconnected)
                }
                OutlinedTextField(
                    value = draft,
                    onValueChange = onTextChange,
                    placeholder = { Text(hint) },
                    modifier = Modifier.weight(1f),
                    maxLines = 5,
                )
                IconButton(onClick = onSend, enabled = draft.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = stringResource(R.string.send))
                }
            }
        }
    }
}

/** One banner above the field: a label, one line of the message and a close button. */
@Composable
private fun InputBanner(label: String, text: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = "Cancel $label") }
    }
}
