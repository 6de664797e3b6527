/*
 * What a message shows inside its bubble, by type: a thumbnail for images, GIFs and stickers; name
 * and kind for videos and documents; the length of a voice note; cards for a location, a contact,
 * a poll, an event and a checklist (the cards act through the view model); plain text otherwise.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.chatty.data.api.MessageDto
import com.example.chatty.ui.components.formatVoiceDuration

@Composable
internal fun MessageBody(vm: ChatViewModel, msg: MessageDto, state: ChatUiState, isGroupAdmin: Boolean) {
    val mine = msg.senderId == state.me?.id
    val myId = state.me?.id
    when (msg.type) {
        "image", "gif", "sticker" -> MediaThumbnail(
            msg.mediaUrls.firstOrNull(), msg.type,
            altText = msg.text ?: mapOf("image" to "Image", "gif" to "GIF", "sticker" to "Sticker").getValue(msg.type),
        )
        "video" -> InfoRow(Icons.Rounded.Movie, msg.text ?: "Video", "Video")
        "document" -> InfoRow(Icons.Rounded.Description, msg.text ?: "Document", "Document")
        "voice" -> InfoRow(Icons.Rounded.Mic, "Voice message", formatVoiceDuration(msg.durationMs ?: 0))
        "location" -> {
            val (coords, title) = splitPair(msg.text)
            InfoRow(Icons.Rounded.Place, title.ifBlank { "Location" }, coords)
        }
        "contact" -> {
            val (name, specialId) = splitPair(msg.text)
            InfoRow(Icons.Rounded.Person, name, "ID: $specialId")
        }
        // The cards draw white ink on an outgoing bubble, so they get a saturated backdrop there.
        "poll", "event", "checklist" -> Surface(
            color = if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.widthIn(min = 240.dp),
        ) {
            Column(Modifier.padding(8.dp)) {
                when (msg.type) {
                    "poll" -> PollMessageCard(msg, myId, mine) { vm.votePoll(msg.id, it) }
                    "event" -> EventMessageCard(msg, myId, mine) { vm.rsvpEvent(msg.id, it) }
                    else -> ChecklistMessageCard(
                        msg, myId, isGroupAdmin, state.chat?.members.orEmpty(), mine,
                        onToggleItem = ToggleChecklistItemHandler(vm, msg),
                        onAddItem = AddChecklistItemHandler(vm, msg),
                    )
                }
            }
        }
        else -> Text(formatStructuredMessagePreview(msg.type, msg.text))
    }
}

/** "a|b" as its two halves, split at the first bar; with no bar the second half is empty. */
private fun splitPair(text: String?): Pair<String, String> =
    (text ?: "").let { it.substringBefore('|') to it.substringAfter('|', "") }

@Composable
private fun InfoRow(icon: ImageVector, title: String, detail: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = 8.dp))
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}
