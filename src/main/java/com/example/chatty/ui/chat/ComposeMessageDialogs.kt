/*
 * The dialogs that the attachment panel opens to compose a structured message: a contact card
 * (name and special ID), a location (coordinates and title), a poll (question, options, multiple
 * choice), an event (title, time, place, description) and a checklist (title, items with an
 * assignee each). Each sends through the view model, which trims and checks the values, and
 * closes by clearing its flag.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.chatty.data.api.ChatMemberDto

/**
 * Each dialog is composed only while its flag is true, and each one clears that flag itself on
 * Send, Cancel or an outside dismiss. The poll and checklist lists are remembered inside those if
 * blocks, so they leave the composition with their dialog. Reopening a poll therefore starts again
 * from two empty options.
 */
@Composable
internal fun ComposeMessageDialogs(
    vm: ChatViewModel,
    members: List<ChatMemberDto>,
    myId: String?,
    showContactDialog: MutableState<Boolean>,
    showLocationDialog: MutableState<Boolean>,
    showPollDialog: MutableState<Boolean>,
    showEventDialog: MutableState<Boolean>,
    showChecklistDialog: MutableState<Boolean>,
) {
    // onSend gets one value per label, in label order, so the two-name destructuring reads Name
    // first and Special ID second.
    if (showContactDialog.value) FieldsDialog("Share contact", listOf("Name", "Special ID"), showContactDialog) { (name, id) ->
        vm.sendContactCard(name.trim(), id.trim())
    }
    if (showLocationDialog.value) FieldsDialog("Share location", listOf("Coordinates", "Title"), showLocationDialog) { (coords, title) ->
        vm.sendLocation(coords.trim(), title.trim())
    }
    // The four values are passed as typed, without trimming here: f[0] is the title, f[1] the
    // start time, f[2] the place and f[3] the description.
    if (showEventDialog.value) FieldsDialog("New event", listOf("Title", "Starts at", "Location", "Description"), showEventDialog) { f ->
        vm.sendEvent(f[0], f[1], f[2], f[3])
    }
    if (showPollDialog.value) {
        // Two empty entries give a new poll two option fields; Add option appends another empty
        // string, and nothing in this dialog removes one.
        val options = remember { mutableStateListOf("", "") }
        var multiple by remember { mutableStateOf(false) }
        // The option fields and the switch sit below the Question field, and Send passes toList()
        // copies, so the options sent are the ones on screen at the tap.
        FieldsDialog("New poll", listOf("Question"), showPollDialog, extra = {
            options.forEachIndexed { i, o -> Field("Option ${i + 1}", o) { options[i] = it } }
            TextButton(onClick = { options += "" }) { Text("Add option") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Multiple choice", Modifier.weight(1f))
                Switch(multiple, { multiple = it })
            }
        }) { (question) -> vm.sendPoll(question, options.toList(), multiple) }
    }
    if (showChecklistDialog.value) {
        // Each item is its text and its assignee's id, the current user at first.
        val items = remember { mutableStateListOf("" to (myId ?: "")) }
        // Add item appends a fresh pair with the current user as assignee, so every new item
        // starts assigned the same way as the first.
        FieldsDialog("New checklist", listOf("Title"), showChecklistDialog, extra = {
            items.forEachIndexed { i, (text, assignee) ->
                Field("Item ${i + 1}", text) { items[i] = it to assignee }
                // Pairs are immutable, so a text or assignee change writes a whole new pair at
                // index i, keeping the other half as it was in this pass.
                AssigneePicker(members, assignee) { items[i] = text to it }
            }
            TextButton(onClick = { items += "" to (myId ?: "") }) { Text("Add item") }
        }) { (title) -> vm.sendChecklist(title, items.toList()) }
    }
}

/** A dialog of labelled text fields (plus [extra]); Send hands the values over in field order. */
@Composable
private fun FieldsDialog(
    title: String,
    labels: List<String>,
    shown: MutableState<Boolean>,
    extra: @Composable () -> Unit = {},
    onSend: (List<String>) -> Unit,
) {
    // There is one empty string per label, remembered without a key, so the values survive
    // recomposition but are sized only once, from the labels first passed in.
    val values = remember { mutableStateListOf(*Array(labels.size) { "" }) }
    // Send is always enabled, so blank fields reach onSend as empty strings, and the flag is
    // cleared only after onSend returns.
    AlertDialog(
        onDismissRequest = { shown.value = false },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                labels.forEachIndexed { i, label -> Field(label, values[i]) { values[i] = it } }
                // extra is drawn inside the same scrolling column, so a long list of options or
                // items scrolls together with the labelled fields.
                extra()
            }
        },
        confirmButton = { TextButton(onClick = { onSend(values.toList()); shown.value = false }) { Text("Send") } },
        dismissButton = { TextButton(onClick = { shown.value = false }) { Text("Cancel") } },
    )
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun AssigneePicker(members: List<ChatMemberDto>, selectedId: String, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The button shows the matching member's display name, or the username when that is blank, or
    // "Select member" when no member has selectedId; picking reports the userId and then closes
    // the menu.
    val name = members.firstOrNull { it.userId == selectedId }?.user?.let { it.displayName.ifBlank { it.username } } ?: "Select member"
    Box {
        TextButton(onClick = { open = true }) { Text("Assignee: $name") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            members.forEach { m ->
                DropdownMenuItem(text = { Text(m.user.displayName.ifBlank { m.user.username }) }, onClick = { onPick(m.userId); open = false })
            }
        }
    }
}
