/*
 * The small pieces of the chat screen's top area and input: the selection bar's title, close icon
 * and actions, the pinned-message banner's content, the in-chat search field, the header's title
 * (avatar, name, presence or typing, connection state), back button and call/info buttons, and
 * the @mention suggestions.
 */
package com.example.chatty.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Shortcut
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.chatty.data.api.ChatMemberDto
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.ws.WsConnectionState

/** Title of the selection bar: how many messages are selected. */
@Composable
internal fun ChatScreenSelectionTitle(state: State<ChatUiState>) {
    Text("${state.value.selectedMessageIds.size} selected")
}

/** Leaves selection mode. */
@Composable
internal fun ChatScreenSelectionNavigationIcon(vm: ChatViewModel) {
    IconButton(onClick = { vm.clearSelection() }) { Icon(Icons.Rounded.Close, contentDescription = "Clear selection") }
}

/** Star, forward and delete for the selected messages; forward and delete open their dialogs. */
@Composable
internal fun RowScope.ChatScreenSelectionMenu(
    vm: ChatViewModel,
    showForwardDialog: MutableState<Boolean>,
    pendingBulkDelete: MutableState<Boolean>,
) {
    IconButton(onClick = { vm.bulkStar() }) { Icon(Icons.Rounded.Star, contentDescription = "Star selected") }
    IconButton(onClick = { showForwardDialog.value = true }) { Icon(Icons.Rounded.Shortcut, contentDescription = "Forward selected") }
    IconButton(onClick = { pendingBulkDelete.value = true }) { Icon(Icons.Rounded.Delete, contentDescription = "Delete selected") }
}

/** Content of the pinned banner: one line of the pinned message and an unpin button. */
@Composable
internal fun ChatScreenPinnedMessage(vm: ChatViewModel, msg: MessageDto) {
    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.PushPin, contentDescription = null, modifier = Modifier.size(18.dp))
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text("Pinned message", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            Text(formatStructuredMessagePreview(msg.type, msg.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = { vm.togglePinMessage(msg.id) }) { Icon(Icons.Rounded.Close, contentDescription = "Unpin") }
    }
}

/** The in-chat search field; closing it clears the query, as the menu's toggle does. */
@Composable
internal fun ChatScreenSearchBar(searchQuery: MutableState<String>, showSearchBar: MutableState<Boolean>) {
    Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            placeholder = { Text("Search in chat") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = { showSearchBar.value = false; searchQuery.value = "" }) {
            Icon(Icons.Rounded.Close, contentDescription = "Close search")
        }
    }
}

/** A round avatar: the image at [url], or the first letter of [name] on a plain circle. */
@Composable
fun ChatAvatar(url: String?, name: String, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(url, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/**
 * Avatar, title and second line of the header. The second line is the connection label while the
 * socket is not connected, otherwise the subtitle (typing, presence or member count). A tap opens
 * the group settings in a group and the contact info in a one-to-one chat.
 */
@Composable
internal fun ChatTopBarTitle(
    isGroup: Boolean,
    otherUser: UserDto?,
    showGroupSettingsDelegate: MutableState<Boolean>,
    showContactInfoDelegate: MutableState<Boolean>,
    headerAvatarUrl: String?,
    title: String?,
    subtitle: String?,
    stateDelegate: State<ChatUiState>,
) {
    Row(
        Modifier.clickable {
            if (isGroup) showGroupSettingsDelegate.value = true
            else if (otherUser != null) showContactInfoDelegate.value = true
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(headerAvatarUrl, title.orEmpty(), 36.dp)
        Column(Modifier.padding(start = 10.dp)) {
            Text(title.orEmpty(), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (stateDelegate.value.connectionState != WsConnectionState.CONNECTED) {
                Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.small) {
                    ConnectionStatusLabel(stateDelegate)
                }
            } else if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
internal fun ChatTopBarNavigation(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back") }
}

/**
 * Voice and video call buttons and the info button inside the header's pill. A call opens
 * CallActivity with the extras its other starters send, as an outgoing call.
 */
@Composable
internal fun ChatTopBarCallButtons(
    context: Context,
    chatId: String,
    isGroup: Boolean,
    targetId: String?,
    title: String?,
    targetName: String?,
    otherUser: UserDto?,
    showGroupSettings: MutableState<Boolean>,
    showContactInfo: MutableState<Boolean>,
) {
    fun call(type: String) = startOutgoingCall(context, chatId, type, targetId, targetName ?: title)
    Row {
        IconButton(onClick = { call("audio") }) { Icon(Icons.Rounded.Call, contentDescription = "Voice call") }
        IconButton(onClick = { call("video") }) { Icon(Icons.Rounded.Videocam, contentDescription = "Video call") }
        IconButton(onClick = { if (isGroup) showGroupSettings.value = true else if (otherUser != null) showContactInfo.value = true }) {
            Icon(Icons.Rounded.Info, contentDescription = "Chat info")
        }
    }
}

/** Members matching the @query; a tap puts "@username " in place of the query. */
@Composable
internal fun MentionSuggestions(matches: List<ChatMemberDto>, state: State<ChatUiState>, lastAtIdx: Int, vm: ChatViewModel) {
    LazyColumn(Modifier.heightIn(max = 240.dp)) {
        itemsIndexed(matches, key = { _, m -> m.userId }) { _, m ->
            Row(
                Modifier.fillMaxWidth().clickable {
                    vm.updateDraft(state.value.draftText.substring(0, lastAtIdx) + "@" + m.user.username + " ")
                }.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChatAvatar(m.user.avatarUrl, m.user.displayName.ifBlank { m.user.username }, 28.dp)
                Column(Modifier.padding(start = 8.dp)) {
                    Text(m.user.displayName.ifBlank { m.user.username })
                    Text("@${m.user.username}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
