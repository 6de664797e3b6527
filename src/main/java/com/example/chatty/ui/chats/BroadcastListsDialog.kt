/*
 * The broadcast lists dialog: my lists with their recipient counts, a form that creates a list
 * from a title and recipients picked by user search, a delete button per list
 * (BroadcastDeleteAction), and a send box for the list a tap selects (BroadcastSelectAction) that
 * sends one text to every recipient's private chat.
 */
package com.example.chatty.ui.chats

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.chatty.R
import com.example.chatty.container
import com.example.chatty.data.api.BroadcastListDto
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.repo.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the lists into [lists], with [loading] true meanwhile; a failed load keeps the old lists. */
internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    repo: ChatRepository,
    lists: MutableState<List<BroadcastListDto>>,
) {
    loading.value = true
    scope.launch {
        runCatching { repo.listBroadcasts() }.onSuccess { lists.value = it }
        loading.value = false
    }
}

@Composable
internal fun BroadcastListsDialog(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val repo = container.chatRepository
    val loading = remember { mutableStateOf(true) }
    val lists = remember { mutableStateOf<List<BroadcastListDto>>(emptyList()) }
    val sendingTo = remember { mutableStateOf<BroadcastListDto?>(null) }
    var creating by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    val recipients = remember { mutableStateOf<List<UserDto>>(emptyList()) }
    var result by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { reload(scope, loading, repo, lists) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.9f), shape = RoundedCornerShape(16.dp)) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Broadcast lists", style = MaterialTheme.typography.titleLarge)
                result?.let { Text(it) }
                if (creating) {
                    OutlinedTextField(title, { title = it }, label = { Text("List title") }, singleLine = true)
                    UserPicker(recipients)
                    Button(
                        enabled = title.isNotBlank() && recipients.value.isNotEmpty(),
                        onClick = {
                            scope.launch {
                                runCatching { repo.createBroadcast(title.trim(), recipients.value.map { it.id }) }
                                    .onSuccess { creating = false; title = ""; recipients.value = emptyList(); reload(scope, loading, repo, lists) }
                                    .onFailure { Toast.makeText(context, "Create failed: ${it.message}", Toast.LENGTH_SHORT).show() }
                            }
                        },
                    ) { Text("Create list") }
                } else {
                    TextButton(onClick = { creating = true }) { Text("New list") }
                }
                if (!loading.value && lists.value.isEmpty()) Text("No broadcast lists")
                lists.value.forEach { bl ->
                    Row(Modifier.fillMaxWidth().clickable(onClick = BroadcastSelectAction(bl, sendingTo)), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(bl.title)
                            Text("${bl.recipientIds.size} recipients", style = MaterialTheme.typography.labelSmall)
                        }
                        IconButton(onClick = BroadcastDeleteAction(scope, repo, bl, loading, lists, context)) {
                            Icon(Icons.Filled.Delete, contentDescription = "Delete ${bl.title}")
                        }
                    }
                }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        }
    }

    sendingTo.value?.let { bl ->
        var text by remember(bl.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { sendingTo.value = null },
            title = { Text("Send to ${bl.title}") },
            text = { OutlinedTextField(text, { text = it }, label = { Text(stringResource(R.string.message_hint)) }) },
            confirmButton = {
                TextButton(enabled = text.isNotBlank(), onClick = {
                    scope.launch {
                        runCatching { repo.sendBroadcast(bl.id, text.trim()) }
                            .onSuccess { result = "Sent to ${it.sentCount} chats"; sendingTo.value = null }
                            .onFailure { Toast.makeText(context, "Send failed: ${it.message}", Toast.LENGTH_SHORT).show() }
                    }
                }) { Text(stringResource(R.string.send)) }
            },
            dismissButton = { TextButton(onClick = { sendingTo.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
