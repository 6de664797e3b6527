/*
 * The chat-level dialogs that the chat screen's top bar and title open through their flags: the
 * hub, the contact info of a one-to-one chat, the group settings, the wallpaper and colour picker
 * and the export; plus the wallpaper drawn behind the message list and the in-chat search filter.
 * Each dialog clears its own flag when it closes.
 */
package com.example.chatty.ui.chat

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.example.chatty.container
import com.example.chatty.data.api.ChatDto
import com.example.chatty.data.api.UserDto
import kotlinx.coroutines.launch

/** Starts CallActivity for an outgoing call of [callType] ("audio" or "video"). */
internal fun startOutgoingCall(context: Context, chatId: String, callType: String, targetId: String?, targetName: String?) =
    context.startActivity(
        Intent(context, CallActivity::class.java)
            .putExtra("chat_id", chatId)
            .putExtra("call_type", callType)
            .putExtra("target_user_id", targetId.orEmpty())
            .putExtra("target_user_name", targetName.orEmpty())
            .putExtra("is_incoming", false)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )

/** The messages whose text holds [query] (any case) while the search bar is open with a query. */
internal fun ChatUiState.searched(showSearchBar: Boolean, query: String): ChatUiState =
    if (!showSearchBar || query.isBlank()) this
    else copy(messages = messages.filter { it.text?.contains(query.trim(), ignoreCase = true) == true })

/** Draws whichever dialog's flag is up. [onBack] leaves the chat after leaving a group. */
@Composable
internal fun ChatLevelDialogs(
    vm: ChatViewModel,
    chat: ChatDto,
    me: UserDto?,
    otherUser: UserDto?,
    isGroupAdmin: Boolean,
    title: String?,
    showGroupSettings: MutableState<Boolean>,
    showContactInfo: MutableState<Boolean>,
    showSearchBar: MutableState<Boolean>,
    showChatHub: MutableState<Boolean>,
    showThemeDialog: MutableState<Boolean>,
    showExportDialog: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    if (showContactInfo.value && otherUser != null) {
        val peerName = otherUser.displayName.ifBlank { otherUser.username }
        ContactInfoDialog(
            chat = chat,
            peer = otherUser,
            onDismiss = { showContactInfo.value = false },
            onVoiceCall = { startOutgoingCall(context, chat.id, "audio", otherUser.id, peerName) },
            onVideoCall = { startOutgoingCall(context, chat.id, "video", otherUser.id, peerName) },
            onSearchInChat = { showContactInfo.value = false; showSearchBar.value = true },
            onOpenMediaHub = { showChatHub.value = true },
            onUpdatePreferences = { pinned, muted ->
                if (muted != chat.isMuted) vm.updateChatPreferences(isMuted = muted)
                // Pinning is a toggle on the server; the reply says where it ended.
                if (pinned != chat.isPinned) scope.launch {
                    runCatching { container.chatRepository.togglePinChat(chat.id) }
                        .onSuccess { r -> vm.state.value.chat?.let { vm.updateChatLocal(it.copy(isPinned = r["is_pinned"] == "true")) } }
                        .onFailure { Toast.makeText(context, it.message ?: "Error", Toast.LENGTH_SHORT).show() }
                }
            },
            onClearChat = { vm.clearChat {} },
        )
    }
    if (showChatHub.value) ChatHubDialog(chatId = chat.id, members = chat.members, onDismiss = { showChatHub.value = false })
    if (showGroupSettings.value) {
        GroupSettingsDialog(vm, chat, me?.id, isGroupAdmin, onDismiss = { showGroupSettings.value = false }, onLeft = onBack)
    }
    if (showThemeDialog.value) {
        ChatThemeDialog(chat, onDismiss = { showThemeDialog.value = false }) { wallpaper, color ->
            scope.launch {
                runCatching { container.chatRepository.updateChatTheme(chat.id, wallpaper, color) }
                    .onSuccess { vm.updateLocalTheme(wallpaper, color) }
                    .onFailure { Toast.makeText(context, it.message ?: "Error", Toast.LENGTH_SHORT).show() }
            }
        }
    }
    if (showExportDialog.value) ExportChatDialog(chat.id, title.orEmpty()) { showExportDialog.value = false }
}

/**
 * Behind the message list: the chat's theme colour, then its wallpaper, or the default wallpaper
 * from the settings when the chat has none.
 */
@Composable
internal fun ChatWallpaper(chat: ChatDto?) {
    val defaultWallpaper by container.appPrefs.defaultWallpaperFlow.collectAsState(initial = null)
    val color = chat?.themeColor?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
    val wallpaper = chat?.wallpaper?.ifBlank { null } ?: defaultWallpaper?.ifBlank { null }
    Box(Modifier.fillMaxSize().background(color ?: Color.Transparent)) {
        if (wallpaper != null) {
            AsyncImage(wallpaper, contentDescription = "Chat wallpaper", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** The colours a chat can take, light enough for dark text. */
private val themeColors = listOf("#E3F2FD", "#E8F5E9", "#FFF3E0", "#FCE4EC", "#EDE7F6")

/** Built-in wallpapers: the images in the app's assets/wallpapers, as URIs Coil loads. */
internal fun builtInWallpapers(context: Context): List<String> =
    context.assets.list("wallpapers").orEmpty().sorted().map { "file:///android_asset/wallpapers/$it" }

/**
 * Picks a colour (or none) and a wallpaper: none, a built-in one or a gallery image, which is
 * copied into the app's files first. Save hands both to [onSave] and closes.
 */
@Composable
private fun ChatThemeDialog(chat: ChatDto, onDismiss: () -> Unit, onSave: (String?, String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var wallpaper by remember { mutableStateOf(chat.wallpaper) }
    var color by remember { mutableStateOf(chat.themeColor) }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { copyAndSelectWallpaper(context, uri) { wallpaper = it } }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Chat theme") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Colour", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (listOf<String?>(null) + themeColors).forEach { c ->
                        val fill = c?.let { Color(android.graphics.Color.parseColor(it)) } ?: MaterialTheme.colorScheme.surfaceVariant
                        val ring = if (c == color) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                        Box(
                            Modifier.size(32.dp).clip(CircleShape).background(fill)
                                .border(if (c == color) 3.dp else 1.dp, ring, CircleShape)
                                .semantics { contentDescription = "Colour ${c ?: "none"}" }
                                .clickable { color = c },
                        )
                    }
                }
                Text("Wallpaper", style = MaterialTheme.typography.labelLarge)
                WallpaperGrid(wallpaper, { wallpaper = it }, Modifier.heightIn(max = 280.dp))
                TextButton(onClick = { gallery.launch("image/*") }) { Text("From gallery") }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(wallpaper, color); onDismiss() }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The "none" tile, then one tile for each built-in wallpaper; the chosen one has a thick ring.
 * Also fit for the settings' default wallpaper.
 */
@Composable
internal fun WallpaperGrid(selectedWallpaper: String?, onSelect: (String?) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val assets = remember { builtInWallpapers(context) }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { NoWallpaperPickerItem(selectedWallpaper, onSelect) }
        items(
            assets.size,
            key = WallpaperItemKey({ _, uri -> uri }, assets),
            span = WallpaperItemSpan({ _, _, _ -> GridItemSpan(1) }, assets),
            contentType = WallpaperItemContentType(assets),
        ) { i ->
            val uri = assets[i]
            val chosen = uri == selectedWallpaper
            Surface(
                modifier = Modifier.aspectRatio(0.72f).clip(RoundedCornerShape(12.dp)).clickable(onClick = WallpaperAssetSelect(onSelect, uri)),
                shape = RoundedCornerShape(12.dp),
                border = if (chosen) BorderStroke(2.5.dp, MaterialTheme.colorScheme.primary)
                else BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
            ) {
                AsyncImage(uri, contentDescription = "Wallpaper ${i + 1}", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
    }
}

/** Fetches the chat's export once and shows it with its message count, to copy or share. */
@Composable
private fun ExportChatDialog(chatId: String, chatTitle: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val loading = remember { mutableStateOf(true) }
    val msgCount = remember { mutableStateOf(0) }
    val exportText = remember { mutableStateOf("") }
    LaunchedEffect(chatId) {
        runCatching { container.chatRepository.exportChatHistory(chatId) }
            .onSuccess { msgCount.value = it.count; exportText.value = it.text; loading.value = false }
            .onFailure { Toast.makeText(context, it.message ?: "Export failed", Toast.LENGTH_SHORT).show(); onDismiss() }
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.8f),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 6.dp,
        ) {
            ExportChatDialogContent(onDismiss, loading, msgCount, exportText, context, chatTitle)()
        }
    }
}
