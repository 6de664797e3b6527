/*
 * A group's settings, as the server allows them: title and description (everyone, unless only
 * admins may edit the info), the admin-only switches, the members with their roles (the owner
 * changes roles; admins remove members below them), adding a member found by a user search, and
 * leaving the group.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.chatty.container
import com.example.chatty.data.api.ChatDto
import com.example.chatty.data.api.UserDto
import kotlinx.coroutines.delay

/**
 * The title, description and switches are local copies taken from chat when the dialog first
 * composes. They are remembered without a key, so they keep the user's edits if chat changes while
 * the dialog is open, and they reach the server only through Save.
 */
@Composable
internal fun GroupSettingsDialog(
    vm: ChatViewModel,
    chat: ChatDto,
    myId: String?,
    isGroupAdmin: Boolean,
    onDismiss: () -> Unit,
    onLeft: () -> Unit,
) {
    // This is null when myId is null or is not among the members; the owner-only actions below
    // compare it against the string "owner".
    val myRole = chat.members.firstOrNull { it.userId == myId }?.role
    var title by remember { mutableStateOf(chat.title.orEmpty()) }
    var description by remember { mutableStateOf(chat.description.orEmpty()) }
    var onlyAdminsEditInfo by remember { mutableStateOf(chat.onlyAdminsEditInfo) }
    var onlyAdminsSend by remember { mutableStateOf(chat.onlyAdminsSend) }
    var onlyAdminsAddMembers by remember { mutableStateOf(chat.onlyAdminsAddMembers) }
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<UserDto>>(emptyList()) }
    // Each query change cancels the previous run, so the 300 ms delay acts as a debounce: typing
    // "ann" quickly sends a single search, for "ann", after the last key. A blank query clears the
    // results at once without searching, and a failed search leaves an empty list.
    LaunchedEffect(query) {
        if (query.isBlank()) { found = emptyList(); return@LaunchedEffect }
        delay(300)
        found = runCatching { container.chatRepository.searchUsers(query.trim()) }.getOrDefault(emptyList())
    }
    // Both checks read the chat's saved flags, not the local switches, so flipping a switch
    // changes nothing here until the saved chat does; an admin passes either way.
    val canEditInfo = !chat.onlyAdminsEditInfo || isGroupAdmin
    val canAdd = !chat.onlyAdminsAddMembers || isGroupAdmin

    // Turning off the platform default width lets the Surface take 94% of the screen's width and
    // 88% of its height.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.88f),
            shape = RoundedCornerShape(24.dp),
            tonalElevation = 6.dp,
        ) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Group settings", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(title, { title = it }, label = { Text("Group title") }, enabled = canEditInfo, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(description, { description = it }, label = { Text("Description") }, enabled = canEditInfo, modifier = Modifier.fillMaxWidth())
                // Non-admins never see the switches, and their save below sends null for each of
                // them.
                if (isGroupAdmin) {
                    SwitchRow("Only admins edit info", onlyAdminsEditInfo) { onlyAdminsEditInfo = it }
                    SwitchRow("Only admins send messages", onlyAdminsSend) { onlyAdminsSend = it }
                    SwitchRow("Only admins add members", onlyAdminsAddMembers) { onlyAdminsAddMembers = it }
                }
                if (canEditInfo) {
                    // Save stays disabled while the title is blank, and the dialog is closed by
                    // the onSuccess callback rather than by the tap itself.
                    Button(
                        onClick = {
                            // The switches go only with an admin's save: the server refuses them otherwise.
                            vm.updateGroupConfig(
                                title.trim(), description.trim(),
                                onlyAdminsEditInfo.takeIf { isGroupAdmin }, onlyAdminsSend.takeIf { isGroupAdmin },
                                onlyAdminsAddMembers.takeIf { isGroupAdmin }, onSuccess = onDismiss,
                            )
                        },
                        enabled = title.isNotBlank(),
                    ) { Text("Save") }
                }
                HorizontalDivider()
                Text("${chat.members.size} members", style = MaterialTheme.typography.titleSmall)
                chat.members.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ChatAvatar(m.user.avatarUrl, m.user.displayName.ifBlank { m.user.username }, 32.dp)
                        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                            Text(m.user.displayName.ifBlank { m.user.username })
                            // The role string is shown with its first letter capitalised, so
                            // "admin" shows as "Admin".
                            Text(m.role.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.labelSmall)
                        }
                        // Only the owner sees this button, and never on their own row; a member
                        // whose role is "admin" is set back to "member", and any other role is set
                        // to "admin".
                        if (m.userId != myId && myRole == "owner") {
                            val admin = m.role == "admin"
                            TextButton(onClick = { vm.updateMemberRole(m.userId, if (admin) "member" else "admin") }) {
                                Text(if (admin) "Dismiss admin" else "Make admin")
                            }
                        }
                        // Admins remove plain members; only the owner removes an admin; nobody the owner.
                        if (m.userId != myId && isGroupAdmin && m.role != "owner" && (m.role != "admin" || myRole == "owner")) {
                            // The removal is sent straight away, with no confirmation step in this
                            // dialog.
                            IconButton(onClick = { vm.removeGroupMember(m.userId) }) {
                                Icon(Icons.Default.PersonRemove, contentDescription = "Remove ${m.user.username}")
                            }
                        }
                    }
                }
                if (canAdd) {
                    OutlinedTextField(query, { query = it }, label = { Text("Add member") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Search results leave out anyone already in the group. A tap adds the user
                    // and clears the query, which makes the effect above empty the list.
                    found.filter { u -> chat.members.none { it.userId == u.id } }.forEach { u ->
                        Row(
                            Modifier.fillMaxWidth().clickable { vm.addGroupMember(u.id); query = "" }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Default.PersonAdd, contentDescription = null)
                            Text("${u.displayName.ifBlank { u.username }} (@${u.username})", Modifier.padding(start = 8.dp))
                        }
                    }
                }
                HorizontalDivider()
                // The callback given to leaveGroup closes this dialog first and then calls onLeft.
                Button(
                    onClick = { vm.leaveGroup { onDismiss(); onLeft() } },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("Leave group") }
                // Close only calls onDismiss, so edits that were not saved are not sent.
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target. The Switch gets a null onCheckedChange, so it only draws
    // the state and does not handle taps itself, and one tap flips the value once.
    Row(Modifier.toggleable(value = checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
