/*
 * One chat: builds its view model and joins the top area (ChatScreenInnerContent), the message
 * list and the input (ChatInputContent). The screen owns the flags its pieces raise; the
 * confirmations and the forward dialog are drawn here, the chat-level dialogs in ChatLevelDialogs,
 * which also draws the wallpaper behind the list and filters it by the in-chat search. The list opens at the first unread message (or the end), follows new messages at the
 * end, and loads the page before the oldest message when its top is reached.
 */
package com.example.chatty.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.chatty.R
import com.example.chatty.data.api.MessageDto
import com.example.chatty.ui.theme.LocalChattyPalette
import com.example.chatty.util.TimeFormat
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

@Composable
fun ChatScreen(chatId: String, onBack: () -> Unit) {
    // The view model is keyed by chat id, so each chat gets its own ChatViewModel instance from
    // the factory lambda instead of reusing another chat's.
    val vm: ChatViewModel = viewModel(key = "chat-$chatId") { ChatViewModel(chatId) }
    val state = vm.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val palette = LocalChattyPalette.current
    // The flags are plain remembered states: they survive recomposition but are reset when the
    // composition is recreated. Each piece of the screen sets them, and this function reads them
    // to decide which dialogs to draw.
    fun <T> flag(v: T) = mutableStateOf(v)
    val showForwardDialog = remember { flag(false) }
    val pendingBulkDelete = remember { flag(false) }
    val showGroupSettings = remember { flag(false) }
    val showContactInfo = remember { flag(false) }
    val showChatMenu = remember { flag(false) }
    val showSearchBar = remember { flag(false) }
    val searchQuery = remember { flag("") }
    val showChatHub = remember { flag(false) }
    val showThemeDialog = remember { flag(false) }
    val showExportDialog = remember { flag(false) }
    val editingMessage = remember { flag<MessageDto?>(null) }
    val attachmentOpen = remember { flag(false) }
    val showContactDialog = remember { flag(false) }
    val showLocationDialog = remember { flag(false) }
    val showPollDialog = remember { flag(false) }
    val showEventDialog = remember { flag(false) }
    val showChecklistDialog = remember { flag(false) }
    val pendingDeleteMsgId = remember { flag<String?>(null) }
    // The microphone permission is read once, when first composed; afterwards only the launcher's
    // result updates it.
    val hasMicPermission = remember {
        flag(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasMicPermission.value = it }

    val s = state.value
    val chat = s.chat
    val isGroup = chat?.type == "group"
    // In a one-to-one chat, the other user is the first member whose userId differs from the
    // current user's id.
    val otherUser = if (isGroup) null else chat?.members?.firstOrNull { it.userId != s.me?.id }?.user
    val myRole = chat?.members?.firstOrNull { it.userId == s.me?.id }?.role
    // Both "admin" and "owner" count as admin, and only in groups.
    val isGroupAdmin = isGroup && (myRole == "admin" || myRole == "owner")
    // Sending is blocked only in a group that has onlyAdminsSend set, for a member who is not an
    // admin; direct chats can always send.
    val canSend = !(isGroup && chat?.onlyAdminsSend == true && !isGroupAdmin)
    val title = chat?.title ?: otherUser?.displayName
    // The first matching case wins: typing users (joined with ", "), then the group's member
    // count, then online, last seen, or offline for the other user. A group with no loaded chat
    // reads "0 members".
    val subtitle = when {
        s.typingUsers.isNotEmpty() -> stringResource(R.string.typing, s.typingUsers.joinToString(", "))
        isGroup -> "${chat?.members?.size ?: 0} members"
        otherUser == null -> null
        otherUser.isOnline -> stringResource(R.string.online)
        otherUser.lastSeen != null -> stringResource(R.string.last_seen, TimeFormat.lastSeen(otherUser.lastSeen))
        else -> stringResource(R.string.offline)
    }
    // Chat-level actions target the chat itself for groups and the other user for direct chats.
    val targetId = if (isGroup) chatId else otherUser?.id
    val targetName = if (isGroup) title else otherUser?.displayName

    Scaffold(
        topBar = {
            Column {
                // ChatScreenInnerContent and ChatInputContent return a composable that is invoked
                // immediately with the trailing ().
                ChatScreenInnerContent(
                    otherUser, palette, state, scope, listState, vm, showForwardDialog, pendingBulkDelete, isGroup,
                    showGroupSettings, showContactInfo, title, subtitle, onBack, context, chatId, targetId, targetName,
                    showChatMenu, showSearchBar, searchQuery, showChatHub, showThemeDialog, showExportDialog,
                )()
            }
        },
        bottomBar = {
            Column {
                ChatInputContent(
                    canSend, isGroup, vm, state, micLauncher, editingMessage, attachmentOpen, showContactDialog,
                    showLocationDialog, showPollDialog, showEventDialog, showChecklistDialog, hasMicPermission,
                )()
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Any error from the state shows as a banner above the list.
            s.error?.let { err ->
                Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
                    Text(err, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
            Box(Modifier.fillMaxSize()) {
                ChatWallpaper(chat)
                // The list receives the state as filtered by the in-chat search. In the canPin
                // argument, chat!! is reached only when isGroup is true, and isGroup already
                // requires a loaded chat. Pinning is allowed in direct chats, and in groups when
                // info editing is not restricted or the user is an admin.
                MessageList(
                    vm, s.searched(showSearchBar.value, searchQuery.value), listState, isGroup,
                    canPin = !isGroup || !chat!!.onlyAdminsEditInfo || isGroupAdmin, editingMessage, pendingDeleteMsgId, isGroupAdmin,
                )
            }
        }
    }

    // The dialog stays open while a message id is pending. "For everyone" is offered when the
    // message's sender matches the current user, or when the user is a group admin.
    pendingDeleteMsgId.value?.let { id ->
        val msg = s.messages.firstOrNull { it.id == id }
        DeleteConfirmDialog(
            "Delete message?",
            forEveryone = msg?.senderId == s.me?.id || isGroupAdmin,
            onDismiss = { pendingDeleteMsgId.value = null },
        ) { scope -> vm.deleteMessage(id, scope) }
    }
    if (pendingBulkDelete.value) {
        // Every selected id must resolve to a loaded message sent by the current user. For
        // example, with three selected and one from someone else, only admins are offered "for
        // everyone".
        val allMine = s.selectedMessageIds.all { id -> s.messages.firstOrNull { it.id == id }?.senderId == s.me?.id }
        DeleteConfirmDialog(
            "Delete ${s.selectedMessageIds.size} messages?",
            forEveryone = allMine || isGroupAdmin,
            onDismiss = { pendingBulkDelete.value = false },
        ) { scope -> vm.bulkDelete(scope) }
    }
    if (showForwardDialog.value) ForwardDialog(vm, showForwardDialog)
    // Chat-level dialogs need the loaded chat, so none are drawn before it arrives; the compose
    // dialogs below get an empty member list in that case.
    if (chat != null) {
        ChatLevelDialogs(
            vm, chat, s.me, otherUser, isGroupAdmin, title, showGroupSettings, showContactInfo, showSearchBar,
            showChatHub, showThemeDialog, showExportDialog, onBack,
        )
    }
    ComposeMessageDialogs(
        vm, chat?.members.orEmpty(), s.me?.id, showContactDialog, showLocationDialog, showPollDialog, showEventDialog, showChecklistDialog,
    )
}

@Composable
private fun MessageList(
    vm: ChatViewModel,
    s: ChatUiState,
    listState: androidx.compose.foundation.lazy.LazyListState,
    isGroup: Boolean,
    canPin: Boolean,
    editingMessage: MutableState<MessageDto?>,
    pendingDeleteMsgId: MutableState<String?>,
    isGroupAdmin: Boolean,
) {
    // These are the possibly search-filtered messages, so positions and the previous row for date
    // headers refer to the filtered list.
    val messages = s.messages
    // Opens once at the first unread message, or at the end; after that the list follows new
    // messages at the end when it was showing the end.
    var opened by remember { mutableStateOf(false) }
    // The effect reruns when the message count changes or loading toggles, and does nothing while
    // loading or empty, so the first scroll waits for real data.
    LaunchedEffect(messages.size, s.loading) {
        if (messages.isEmpty() || s.loading) return@LaunchedEffect
        if (!opened) {
            // An index of -1, when no message has the first-new id, makes the list open at the
            // last message instead.
            val unread = messages.indexOfFirst { it.id == s.firstNewMessageId }
            listState.scrollToItem(if (unread >= 0) unread else messages.lastIndex)
            opened = true
        } else if ((listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= messages.lastIndex - 2) {
            animateScrollToItem(listState, messages.lastIndex)
        }
    }
    // Reaching the top asks for the page before the oldest message, once for each oldest message.
    LaunchedEffect(listState) {
        // The flow emits only after the first scroll and while the top row is visible;
        // filterNotNull drops the other cases. distinctUntilChanged gives one loadMore per oldest
        // createdAt, read from the unfiltered view model state.
        snapshotFlow { if (opened && listState.firstVisibleItemIndex == 0) vm.state.value.messages.firstOrNull()?.createdAt else null }
            .filterNotNull().distinctUntilChanged().collect { vm.loadMore(it) }
    }
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        // Keying rows by message id keeps each row's remembered state attached to its message when
        // older pages are prepended.
        itemsIndexed(messages, key = { _, m -> m.id }) { i, msg ->
            ChatMessageRow(
                msg, messages.getOrNull(i - 1), s, isGroup, canPin,
                onReply = StartReplyHandler(vm),
                onEdit = EditMessageHandler(vm, editingMessage),
                onDelete = SetPendingDeleteHandler(pendingDeleteMsgId),
                onPin = TogglePinMessageHandler(vm),
                onStar = ToggleStarMessageHandler(vm),
                onSelect = ToggleSelectMessageHandler(vm),
                onReact = ToggleReactionHandler(vm, msg),
            ) { MessageBody(vm, msg, s, isGroupAdmin) }
        }
    }
}
