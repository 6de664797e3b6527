/*
 * Shows a dialog that collects a checklist item's text and an assignee picked from the chat
 * members, then passes both to onAdd. Local state holds the typed text, the chosen user id and
 * whether the menu is open. Picking from the dropdown changes only the id, and the shown assignee
 * name is worked out again from that id on each recomposition. Add stays disabled until both text
 * and id are non-blank, and both Cancel and dismissal call onDismiss.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.chatty.data.api.ChatMemberDto

/**
 * Neither callback hides the dialog, so the caller must stop composing it after onAdd or
 * onDismiss.
 */
@Composable
private fun AddChecklistItemDialog(
    members: List<ChatMemberDto>,
    onDismiss: () -> Unit,
    onAdd: (String, String) -> Unit
) {
    // The remember calls have no keys, so these values survive recomposition but start over
    // whenever the dialog leaves composition.
    var itemText by remember { mutableStateOf("") }
    // Starts with the first member's id; for an empty list it is an empty string, which keeps Add
    // disabled. Since there is no key, a later change to members does not reset it.
    var selectedAssigneeId by remember {
        mutableStateOf(members.firstOrNull()?.userId.orEmpty())
    }
    var dropdownExpanded by remember { mutableStateOf(false) }
    // A blank display name falls back to the username; a missing one shows the placeholder.
    val selectedAssigneeName = members.firstOrNull { it.userId == selectedAssigneeId }
        ?.user
        ?.let { user -> user.displayName?.let { name -> if (name.isBlank()) user.username else name } }
        ?: "Select member"

    // Add sends the assignee id first and the trimmed text second, so "  Buy milk " arrives as
    // "Buy milk"; text made only of spaces cannot be sent.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onAdd(selectedAssigneeId, itemText.trim()) },
                enabled = itemText.isNotBlank() && selectedAssigneeId.isNotBlank()
            ) {
                Text("Add")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Add checklist item") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = itemText,
                    onValueChange = { itemText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Task") },
                    singleLine = true
                )
                // The Box gives the overlay a size to match and anchors the DropdownMenu below the
                // field.
                Box {
                    // The field is read-only with a no-op onValueChange, so the assignee can only
                    // change through the menu.
                    OutlinedTextField(
                        value = selectedAssigneeName,
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { dropdownExpanded = true },
                        readOnly = true,
                        label = { Text("Assignee") },
                        trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) }
                    )
                    // Overlay so a tap anywhere on the read-only field opens the menu
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clickable { dropdownExpanded = true }
                    )
                    DropdownMenu(
                        expanded = dropdownExpanded,
                        onDismissRequest = { dropdownExpanded = false }
                    ) {
                        // Each entry shows a non-blank display name, or else the username, or else
                        // an empty string; for example, a display name of " " with username "sam"
                        // shows "sam". Choosing an entry stores its id and closes the menu.
                        members.forEach { member ->
                            val label = member.user?.displayName?.takeIf { it.isNotBlank() }
                                ?: member.user?.username.orEmpty()
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    selectedAssigneeId = member.userId
                                    dropdownExpanded = false
                                }
                            )
                        }
                    }
                }
            }
        }
    )
}
