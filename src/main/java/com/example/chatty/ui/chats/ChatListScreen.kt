/*
 * The chat list screen, driven by ChatListViewModel: a top bar with the connection state and
 * ChatListTopBarActions, a chats / calls tab row, filter chips over the chat list, a long-press
 * menu per chat, the user and message search, and the dialogs the new-chat button and the
 * overflow menu open. Every server change goes through the view model or the repository, and the
 * list shows what the next refresh returns.
 */
package com.example.chatty.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.chatty.R
import com.example.chatty.container
import com.example.chatty.data.api.CallLogDto
import com.example.chatty.data.api.ChatDto
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.ws.WsConnectionState
import com.example.chatty.ui.chat.formatStructuredMessagePreview
import com.example.chatty.ui.settings.LinkedDevicesSecurityDialog
import com.example.chatty.util.TimeFormat

@Composable
fun ChatListScreen(
    onOpenChat: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onLoggedOut: () -> Unit,
    vm: ChatListViewModel = viewModel(),
) {
    val uiState = vm.state.collectAsState()
    val s = uiState.value
    val showOverflowMenu = remember { mutableStateOf(false) }
    val showAdminSheet = remember { mutableStateOf(false) }
    val showBroadcastDialog = remember { mutableStateOf(false) }
    val showStarredVault = remember { mutableStateOf(false) }
    val showDevicesSecurityDialog = remember { mutableStateOf(false) }
    var showNewMenu by remember { mutableStateOf(false) }
    var showAddFriend by remember { mutableStateOf(false) }
    var showNewGroup by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    val actions = ChatListTopBarActions(
        vm, uiState, showOverflowMenu, onOpenSettings, { confirmLogout = true },
        showAdminSheet, showBroadcastDialog, showStarredVault, showDevicesSecurityDialog,
    )

    BackHandler(enabled = s.searchOpen) { vm.openSearch(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.chats_title), fontWeight = FontWeight.Bold)
                        Text(connectionLabel(s.connectionState), style = MaterialTheme.typography.labelSmall)
                    }
                },
                actions = { actions(this) },
            )
        },
        floatingActionButton = {
            if (s.selectedTab == 0 && !s.searchOpen) Box {
                FloatingActionButton(onClick = { showNewMenu = true }) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.new_chat))
                }
                DropdownMenu(expanded = showNewMenu, onDismissRequest = { showNewMenu = false }) {
                    DropdownMenuItem(text = { Text("Add friend by special ID") }, onClick = { showNewMenu = false; showAddFriend = true })
                    DropdownMenuItem(text = { Text("New group") }, onClick = { showNewMenu = false; showNewGroup = true })
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            s.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
            if (s.searchOpen) {
                SearchPanel(vm, s, onOpenChat)
            } else {
                TabRow(selectedTabIndex = s.selectedTab) {
                    Tab(selected = s.selectedTab == 0, onClick = { vm.selectTab(0) }, text = { Text(stringResource(R.string.chats_title)) })
                    Tab(selected = s.selectedTab == 1, onClick = { vm.selectTab(1) }, text = { Text("Calls") })
                }
                if (s.selectedTab == 0) ChatsTab(vm, s, onOpenChat) else CallsTab(s)
            }
        }
    }

    if (showAddFriend) AddFriendDialog(vm, s.me, s.error, onDismiss = { showAddFriend = false })
    if (showNewGroup) NewGroupDialog(vm, onDismiss = { showNewGroup = false }, onOpenChat = onOpenChat)
    if (showBroadcastDialog.value) BroadcastListsDialog(onDismiss = { showBroadcastDialog.value = false })
    if (showStarredVault.value) StarredVaultDialog(onDismiss = { showStarredVault.value = false }, onOpenChat = onOpenChat)
    if (showAdminSheet.value) AdminSheet(onDismiss = { showAdminSheet.value = false })
    if (showDevicesSecurityDialog.value) LinkedDevicesSecurityDialog(onDismiss = { showDevicesSecurityDialog.value = false })
    if (confirmLogout) AlertDialog(
        onDismissRequest = { confirmLogout = false },
        text = { Text(stringResource(R.string.confirm_logout)) },
        confirmButton = { TextButton(onClick = { confirmLogout = false; vm.logout(onLoggedOut) }) { Text(stringResource(R.string.logout)) } },
        dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
private fun connectionLabel(state: WsConnectionState) = when (state) {
    WsConnectionState.CONNECTED -> stringResource(R.string.connected)
    WsConnectionState.CONNECTING -> stringResource(R.string.connecting)
    else -> stringResource(R.string.disconnected)
}

/** Archived and locked chats leave the other views; each shows under its own filter. */
private fun ChatDto.matches(filter: ChatFilter): Boolean = when (filter) {
    ChatFilter.ALL -> !isArchived && !isLocked
    ChatFilter.UNREAD -> unreadCount > 0 && !isArchived && !isLocked
    ChatFilter.GROUPS -> type == "group" && !isArchived && !isLocked
    ChatFilter.ARCHIVED -> isArchived && !isLocked
    ChatFilter.LOCKED -> isLocked
}

@Composable
private fun ChatsTab(vm: ChatListViewModel, s: ChatListUiState, onOpenChat: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ChatFilter.entries.forEach { f ->
            FilterChip(
                selected = s.selectedFilter == f,
                onClick = { vm.selectFilter(f) },
                label = { Text(f.name.lowercase().replaceFirstChar { it.uppercase() }) },
            )
        }
    }
    val pin by container.appPrefs.appLockPinFlow.collectAsState(initial = null)
    if (s.selectedFilter == ChatFilter.LOCKED && !s.lockedUnlocked && !pin.isNullOrEmpty()) {
        PinGate { entered -> if (entered == pin) vm.setLockedUnlocked(true) }
        return
    }
    val chats = s.chats.filter { it.matches(s.selectedFilter) }
    if (chats.isEmpty() && !s.loading) {
        Text(stringResource(R.string.empty_chats), modifier = Modifier.padding(24.dp))
    }
    LazyColumn(Modifier.fillMaxSize()) {
        items(
            chats.size,
            key = ItemKeyLookup({ (it as ChatDto).id }, chats),
            contentType = ItemContentTypeLookup(DefaultItemContentType, chats),
        ) { i -> ChatRow(chats[i], s.me, vm, onOpenChat) }
    }
}

/** Asks for the app-lock PIN before the locked chats are shown. */
@Composable
private fun PinGate(onUnlock: (String) -> Unit) {
    var entered by remember { mutableStateOf("") }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(entered, { entered = it }, label = { Text("PIN") }, singleLine = true)
        TextButton(onClick = { onUnlock(entered) }) { Text("Unlock") }
    }
}

private fun chatTitle(chat: ChatDto, me: UserDto?): String =
    chat.title ?: chat.members.firstOrNull { it.userId != me?.id }?.user?.displayName ?: chat.id

@Composable
private fun ChatRow(chat: ChatDto, me: UserDto?, vm: ChatListViewModel, onOpenChat: (String) -> Unit) {
    var menu by remember { mutableStateOf(false) }
    val title = chatTitle(chat, me)
    val last = chat.lastMessage
    val preview = last?.let { m ->
        (if (me != null && m.senderId == me.id) stringResource(R.string.you) + ": " else "") + formatStructuredMessagePreview(m.type, m.text)
    } ?: ""
    Box {
        ListRow(
            avatarUrl = chat.avatarUrl, title = title, subtitle = preview, trailing = TimeFormat.format(last?.createdAt ?: chat.createdAt),
            modifier = Modifier.combinedClickable(onClick = { onOpenChat(chat.id) }, onLongClick = { menu = true }),
        ) {
            if (chat.isPinned) Icon(Icons.Filled.PushPin, contentDescription = "Pinned", modifier = Modifier.size(16.dp))
            if (chat.isLocked) Icon(Icons.Filled.Lock, contentDescription = "Locked", modifier = Modifier.size(16.dp))
            if (chat.unreadCount > 0) Badge { Text(chat.unreadCount.toString()) }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            listOf(
                (if (chat.isPinned) "Unpin" else "Pin") to vm::togglePinChat,
                (if (chat.isArchived) "Unarchive" else "Archive") to vm::toggleArchiveChat,
                (if (chat.unreadCount > 0) "Mark as read" else "Mark as unread") to vm::toggleUnreadChat,
                (if (chat.isLocked) "Unlock" else "Lock") to vm::toggleLockChat,
            ).forEach { (label, action) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action(chat.id) })
            }
        }
    }
}

/** One list row: avatar, bold title over a one-line subtitle, a trailing label and extra marks. */
@Composable
internal fun ListRow(
    avatarUrl: String?,
    title: String,
    subtitle: String,
    trailing: String = "",
    modifier: Modifier = Modifier,
    marks: @Composable () -> Unit = {},
) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(avatarUrl, title)
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(trailing, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { marks() }
        }
    }
}

/** The picture at [url], over the name's first letter on a round plate while it loads or when absent. */
@Composable
internal fun Avatar(url: String?, name: String, size: Dp = 44.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer)
        if (url != null) AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
    }
}

@Composable
private fun CallsTab(s: ChatListUiState) {
    if (s.calls.isEmpty() && !s.callsLoading) Text("No calls yet", modifier = Modifier.padding(24.dp))
    LazyColumn(Modifier.fillMaxSize()) {
        items(
            s.calls.size,
            key = ItemKeyLookup({ (it as CallLogDto).id }, s.calls),
            contentType = ItemContentTypeLookup(DefaultItemContentType, s.calls),
        ) { i ->
            val c = s.calls[i]
            val name = c.peer?.displayName?.ifBlank { null } ?: c.peer?.username ?: if (c.isGroup) "Group call" else "Unknown"
            val length = if (c.durationSeconds > 0) " · " + TimeFormat.duration(c.durationSeconds * 1000) else ""
            ListRow(c.peer?.avatarUrl, name, "${c.direction} ${c.callType} call · ${c.status}$length", TimeFormat.format(c.startedAt))
        }
    }
}

@Composable
private fun SearchPanel(vm: ChatListViewModel, s: ChatListUiState, onOpenChat: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
        IconButton(onClick = { vm.openSearch(false) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close search") }
        OutlinedTextField(
            value = s.searchQuery,
            onValueChange = vm::updateSearchQuery,
            label = { Text(stringResource(R.string.search_users)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    LazyColumn(Modifier.fillMaxSize()) {
        section("Users", s.searchResults) { u ->
            ListRow(u.avatarUrl, u.displayName.ifBlank { u.username }, "@${u.username}", stringResource(R.string.start_chat),
                Modifier.clickable { vm.startChatWith(u) { onOpenChat(it) } })
        }
        section("Messages", s.globalSearchResults) { m -> MessageRow(m, onOpenChat) }
    }
}

/** A titled block of [items] in a lazy list; nothing when the block is empty. */
internal fun <T> LazyListScope.section(title: String, items: List<T>, row: @Composable (T) -> Unit) {
    if (items.isEmpty()) return
    item { Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
    items(items) { row(it) }
}

/** A message found in any chat: its sender, preview and time; a tap opens its chat. */
@Composable
internal fun MessageRow(m: MessageDto, onOpenChat: (String) -> Unit) {
    val sender = m.sender?.displayName?.ifBlank { null } ?: m.sender?.username ?: ""
    ListRow(m.sender?.avatarUrl, sender, formatStructuredMessagePreview(m.type, m.text), TimeFormat.format(m.createdAt),
        Modifier.clickable { onOpenChat(m.chatId) })
}
