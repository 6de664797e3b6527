/*
 * Renders a chat message whose text holds a JSON checklist as an interactive card. The text is
 * decoded into a ChecklistPayload, and its items are grouped by assignee under a header showing
 * the done count. Each checkbox is enabled only for that item's assignee or a group admin. Toggles
 * and additions are never applied here; they leave through onToggleItem and onAddItem, so the card
 * changes only when new message text arrives. A local flag opens AddChecklistItemDialog, which
 * closes itself before forwarding the chosen assignee and text.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.example.chatty.container
import com.example.chatty.data.api.ChatMemberDto
import com.example.chatty.data.api.ChecklistPayload
import com.example.chatty.data.api.MessageDto

// Shows a checklist's title, its done count and its items grouped by assignee,
// plus a button that opens the dialog for adding items.
@Composable
fun ChecklistMessageCard(
    message: MessageDto,
    currentUserId: String?,
    isGroupAdmin: Boolean,
    chatMembers: List<ChatMemberDto>,
    isOutgoing: Boolean,
    onToggleItem: (itemId: String) -> Unit,
    onAddItem: (assigneeId: String, text: String) -> Unit,
) {
    // Decoding is keyed on message.text, so it reruns only when the text changes. A null text or a
    // failed decode gives null, and the elvis return then draws nothing for this message.
    val payload = remember(message.text) {
        message.text?.let { text ->
            runCatching {
                container.json.decodeFromString(ChecklistPayload.serializer(), text)
            }.getOrNull()
        }
    } ?: return

    // Held in composition state so the dialog stays open across recompositions. The Add item
    // button sets it, and either dialog callback clears it.
    var showAddDialog by remember { mutableStateOf(false) }

    // Outgoing bubbles draw white content on the colored bubble, while incoming ones use theme
    // colors. mutedColor is the text color at 75% alpha and is used for done items and unchecked
    // boxes.
    val textColor = if (isOutgoing) Color.White else MaterialTheme.colorScheme.onSurface
    val mutedColor = textColor.copy(alpha = 0.75f)
    val accent = if (isOutgoing) Color.White else MaterialTheme.colorScheme.primary

    // groupBy keeps keys and items in order of first appearance. The key is assigneeName, or
    // assigneeId when the name is blank. For example, names "Ana", "", "Ana" with ids a, b, a give
    // group "Ana" with two items, then group "b" with one. Items with the same non-blank name
    // share a group even if their ids differ.
    val grouped = remember(payload.items) {
        payload.items.groupBy { it.assigneeName.ifBlank { it.assigneeId } }
    }
    // Counts cover every item regardless of group. With 2 of 5 done, the header reads "CHECKLIST ·
    // 2/5"; an empty list shows 0/0 and no groups.
    val totalItems = payload.items.size
    val doneItems = payload.items.count { it.done }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    Icons.Filled.Checklist,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = accent,
                )
                Text(
                    text = "CHECKLIST · $doneItems/$totalItems",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = accent,
                )
            }
        }

        Text(
            text = payload.title,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
            color = textColor,
        )

        // Each assignee gets one rounded, tinted block: translucent white on outgoing bubbles and
        // translucent surfaceVariant on incoming ones.
        grouped.forEach { (assignee, items) ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (isOutgoing) Color.White.copy(alpha = 0.12f)
                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(
                        Icons.Filled.Person,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = accent,
                    )
                    Text(
                        text = assignee,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = accent,
                    )
                }
                items.forEach { item ->
                    val canToggle = (currentUserId != null && currentUserId == item.assigneeId) || isGroupAdmin
                    // The whole row is clickable with a 40dp minimum height, giving a larger tap
                    // target than the 24dp checkbox. Both the row and the checkbox send only the
                    // item id. The checked state comes solely from item.done, so nothing flips
                    // until an updated payload arrives.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 40.dp)
                            .clickable(enabled = canToggle) { onToggleItem(item.id) }
                            .padding(vertical = 4.dp),
                    ) {
                        // A null onCheckedChange together with enabled = false makes the box
                        // non-interactive for others. The disabled colors lower the alpha so
                        // locked items look faded.
                        Checkbox(
                            checked = item.done,
                            onCheckedChange = if (canToggle) ({ onToggleItem(item.id) }) else null,
                            modifier = Modifier.size(24.dp),
                            enabled = canToggle,
                            colors = CheckboxDefaults.colors(
                                checkedColor = accent,
                                uncheckedColor = mutedColor,
                                checkmarkColor = if (isOutgoing) MaterialTheme.colorScheme.primary else Color.White,
                                disabledCheckedColor = accent.copy(alpha = 0.5f),
                                disabledUncheckedColor = mutedColor.copy(alpha = 0.4f),
                            ),
                        )
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the text the remaining row width, so long items wrap
                        // instead of pushing the checkbox. Done items are struck through and
                        // muted.
                        Text(
                            text = item.text,
                            style = MaterialTheme.typography.bodySmall.copy(
                                textDecoration = if (item.done) TextDecoration.LineThrough else TextDecoration.None,
                            ),
                            color = if (item.done) mutedColor else textColor,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        // Shown only when there are members to assign; the dialog receives the same list to choose
        // from.
        if (chatMembers.isNotEmpty()) {
            TextButton(
                onClick = { showAddDialog = true },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = accent,
                ),
            ) {
                Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("Add item", style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    // The dialog sits outside the card's Column. On add it clears the flag before calling
    // onAddItem, while dismiss only clears the flag.
    if (showAddDialog) {
        AddChecklistItemDialog(
            members = chatMembers,
            onDismiss = { showAddDialog = false },
            onAdd = { assigneeId, itemText ->
                showAddDialog = false
                onAddItem(assigneeId, itemText)
            },
        )
    }
}
