/*
 * One message of the chat list: an optional date header and "new messages" divider above it, then
 * the bubble (sender in groups, the quoted reply, the text, time, edited/star marks and ticks for
 * own messages) and its reactions. A tap opens the message's menu (react, reply, edit, pin, star,
 * select, delete); in selection mode a tap toggles the selection, and a long press always does.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.chatty.R
import com.example.chatty.data.api.MessageDto
import com.example.chatty.util.TimeFormat

/** Quick reactions offered in a message's menu. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * The row draws no message content itself: the caller's body slot fills the bubble, and every
 * action goes back to the caller through the callbacks. The date header, the divider, the
 * selection colour and the menu entries all come from comparing msg against previous and the
 * shared ChatUiState.
 */
@Composable
internal fun ChatMessageRow(
    msg: MessageDto,
    previous: MessageDto?,
    state: ChatUiState,
    isGroup: Boolean,
    canPin: Boolean,
    onReply: (MessageDto) -> Unit,
    onEdit: (MessageDto) -> Unit,
    onDelete: (String) -> Unit,
    onPin: (MessageDto) -> Unit,
    onStar: (MessageDto) -> Unit,
    onSelect: (MessageDto) -> Unit,
    onReact: (String) -> Unit,
    body: @Composable () -> Unit,
) {
    // Before the current user is known, state.me?.id is null, so a message that has a sender id is
    // not counted as own.
    val mine = msg.senderId == state.me?.id
    val day = TimeFormat.formatDateHeader(msg.createdAt)
    Column(Modifier.fillMaxWidth()) {
        // The header is drawn when the formatted day strings differ, so two messages share a
        // header exactly when formatDateHeader gives both the same text. The first row always gets
        // one, because previous is null there.
        if (previous == null || TimeFormat.formatDateHeader(previous.createdAt) != day) {
            Text(day, Modifier.align(Alignment.CenterHorizontally).padding(6.dp), style = MaterialTheme.typography.labelSmall)
        }
        // The divider sits only above the message whose id equals firstNewMessageId. When that id
        // matches nothing in the list, no divider is drawn.
        if (msg.id == state.firstNewMessageId) {
            HorizontalDivider(Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.primary)
            Text("New messages", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
        // The menu flag belongs to this row; because the list keys its items by message id, it
        // stays with its message when other rows are added or removed.
        var menuOpen by remember { mutableStateOf(false) }
        // Selection mode is shared: one selected id anywhere puts every row into tap-to-select
        // mode.
        val selecting = state.selectedMessageIds.isNotEmpty()
        val selected = msg.id in state.selectedMessageIds
        // Own messages align to the end edge, all others to the start edge.
        Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
            // Bubbles are capped at 300dp wide, and only the bubble itself reacts to taps and long
            // presses.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = when {
                    // The selection colour takes priority, so a selected own message shows
                    // tertiaryContainer, not primaryContainer.
                    selected -> MaterialTheme.colorScheme.tertiaryContainer
                    mine -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.surfaceVariant
                },
                modifier = Modifier.widthIn(max = 300.dp).combinedClickable(
                    onClick = { if (selecting) onSelect(msg) else menuOpen = true },
                    onLongClick = { onSelect(msg) },
                ),
            ) {
                Bubble(msg, mine, isGroup, state, body)
            }
            // The menu is declared inside the Box, so it opens anchored to this bubble's area.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                Row {
                    // A quick reaction closes the menu first, then passes only the emoji; the
                    // caller already knows which message the row belongs to.
                    QUICK_REACTIONS.forEach { e -> TextButton(onClick = { menuOpen = false; onReact(e) }) { Text(e) } }
                }
                // The close lambda is shared by every entry so the menu is gone before the chosen
                // action runs, even if that action opens a dialog.
                val close = { menuOpen = false }
                MenuEntry("Reply", close) { onReply(msg) }
                // Edit is offered only for own messages of type "text"; other message types cannot
                // be edited from here.
                if (mine && msg.type == "text") MenuEntry("Edit", close) { onEdit(msg) }
                // Pin and Unpin call the same onPin; only the label depends on whether this
                // message is the chat's pinnedMessageId.
                if (canPin) MenuEntry(if (state.chat?.pinnedMessageId == msg.id) "Unpin" else "Pin", close) { onPin(msg) }
                MenuEntry(if (msg.isStarred) "Unstar" else "Star", close) { onStar(msg) }
                MenuEntry("Select", close) { onSelect(msg) }
                // Only the id is passed; the caller decides whether to confirm before deleting.
                MenuEntry("Delete", close) { onDelete(msg.id) }
            }
        }
        if (msg.reactions.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            ) {
                // The chips follow the order in which each emoji first appears. For example,
                // reactions 👍, ❤️, 👍 give "👍 2" then "❤️ 1". Tapping a chip calls onReact with
                // that emoji, just as the menu does.
                msg.reactions.groupBy { it.emoji }.forEach { (emoji, list) ->
                    SuggestionChip(onClick = { onReact(emoji) }, label = { Text("$emoji ${list.size}") }, modifier = Modifier.padding(end = 4.dp))
                }
            }
        }
    }
}

@Composable
private fun MenuEntry(label: String, close: () -> Unit, action: () -> Unit) {
    // close runs before action, so an action that changes state sees the menu already dismissed.
    DropdownMenuItem(text = { Text(label) }, onClick = { close(); action() })
}

@Composable
private fun Bubble(msg: MessageDto, mine: Boolean, isGroup: Boolean, state: ChatUiState, body: @Composable () -> Unit) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
        if (isGroup && !mine) {
            // A blank display name falls back to the username, and a missing sender gives an empty
            // label.
            val name = msg.sender?.displayName?.ifBlank { null } ?: msg.sender?.username.orEmpty()
            Text(name, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        }
        // The quoted message is found only among the loaded messages. A reply to a message outside
        // state.messages shows no quote box at all.
        val quoted = msg.replyToId?.let { id -> state.messages.firstOrNull { it.id == id } }
        if (quoted != null) {
            // The quote's author is shown as the localised "you" string when it is the current
            // user, otherwise named as at the top of the bubble.
            val who = if (quoted.senderId == state.me?.id) stringResource(R.string.you)
                else quoted.sender?.displayName?.ifBlank { null } ?: quoted.sender?.username.orEmpty()
            Surface(color = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f), shape = RoundedCornerShape(8.dp)) {
                Column(Modifier.padding(6.dp)) {
                    Text(who, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    // The quote is reduced to a single ellipsized line of the preview text built
                    // from its type and text.
                    Text(formatStructuredMessagePreview(quoted.type, quoted.text), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // A deleted message replaces the caller's body with a fixed placeholder, while the footer
        // with time and ticks stays.
        if (msg.deleted) Text("Message deleted") else body()
        Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            if (msg.isStarred) Icon(Icons.Rounded.Star, contentDescription = "Starred", modifier = Modifier.size(12.dp))
            // The trailing space in "edited " separates the mark from the time that follows.
            if (msg.editedAt != null) Text("edited ", style = MaterialTheme.typography.labelSmall)
            Text(TimeFormat.shortTime(msg.createdAt), style = MaterialTheme.typography.labelSmall)
            // Any status other than "sent", including unknown values, shows the double tick, and
            // the raw status string is used as the icon's description.
            if (mine) {
                // One tick when sent, two when delivered, two in the accent colour when read.
                Icon(
                    if (msg.status == "sent") Icons.Rounded.Done else Icons.Rounded.DoneAll,
                    contentDescription = msg.status,
                    tint = if (msg.status == "read") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 2.dp).size(14.dp),
                )
            }
        }
    }
}
