/*
 * The chat screen's own confirmations: deleting one message, deleting the selected messages, and
 * forwarding the selected messages to other chats picked from the chat list.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.chatty.container
import com.example.chatty.data.api.ChatDto

/**
 * Asks how to delete: "for everyone" is offered only when [forEveryone] allows it. [onDelete]
 * receives the scope, "me" or "everyone".
 */
@Composable
internal fun DeleteConfirmDialog(title: String, forEveryone: Boolean, onDismiss: () -> Unit, onDelete: (String) -> Unit) {
    // Each button calls onDismiss before acting, so the dialog closes whichever choice is made.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                // "Delete for everyone" appears only when forEveryone is true; "Delete for me" is
                // always offered.
                if (forEveryone) TextButton(onClick = { onDismiss(); onDelete("everyone") }) { Text("Delete for everyone") }
                TextButton(onClick = { onDismiss(); onDelete("me") }) { Text("Delete for me") }
                // Cancel only dismisses and deletes nothing.
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
    )
}

/** Lists the other chats with a checkbox each; Forward sends the selection to the ticked ones. */
@Composable
internal fun ForwardDialog(vm: ChatViewModel, showForwardDialog: MutableState<Boolean>) {
    // The list starts empty and stays empty until the chat list has loaded.
    var chats by remember { mutableStateOf<List<ChatDto>>(emptyList()) }
    val selectedTargets = remember { mutableStateOf(emptySet<String>()) }
    LaunchedEffect(Unit) {
        // The chats load once when the dialog first appears. A failed load leaves the list empty
        // rather than failing, and the current chat is excluded so messages are not forwarded into
        // it.
        chats = runCatching { container.chatRepository.listChats() }.getOrDefault(emptyList()).filter { it.id != vm.chatId }
    }
    // Forward stays disabled until at least one target is ticked. The dialog closes only through
    // the callback passed to bulkForward, not at the moment of the tap.
    AlertDialog(
        onDismissRequest = { showForwardDialog.value = false },
        title = { Text("Forward to") },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                itemsIndexed(chats, key = { _, c -> c.id }) { _, chat ->
                    val isSelected = chat.id in selectedTargets.value
                    // The row click and the checkbox share one toggle built from the current
                    // selection, so both add or remove the same chat id.
                    val toggle = SelectTargetToggle(isSelected, chat, selectedTargets)
                    Row(Modifier.fillMaxWidth().clickable(onClick = toggle).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = isSelected, onCheckedChange = { toggle() })
                        // A chat without a title is listed by its id.
                        Text(chat.title ?: chat.id)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = selectedTargets.value.isNotEmpty(),
                onClick = { vm.bulkForward(selectedTargets.value.toList()) { showForwardDialog.value = false } },
            ) { Text("Forward") }
        },
        dismissButton = { TextButton(onClick = { showForwardDialog.value = false }) { Text("Cancel") } },
    )
}
