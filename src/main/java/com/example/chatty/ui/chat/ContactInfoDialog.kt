/*
 * Renders a full-screen-ish contact card for a one-to-one chat, showing the peer's avatar, name
 * and presence, quick actions, info rows, chat preferences and destructive actions. On entry, a
 * keyed effect loads the block status and storage usage through the shared `container`
 * repositories into local state that drives the rows. Pin, mute, call, search, media and clear
 * actions are not performed here; they are handed to the caller's callbacks, so the displayed pin
 * and mute state changes only when the caller supplies a new `chat`. Block and unblock are the
 * exception and run directly against the repository from a composition-bound coroutine scope.
 * `QuickActionPill` and `InfoActionRow` are the two reusable building blocks for the button row
 * and the list rows.
 */
package com.example.chatty.ui.chat

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import coil.compose.AsyncImage
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.chatty.container
import com.example.chatty.data.api.ChatDto
import com.example.chatty.data.api.ChatStorageDto
import com.example.chatty.data.api.UserDto
import com.example.chatty.ui.settings.formatBytes
import com.example.chatty.ui.theme.ChattyStylePalette
import com.example.chatty.ui.theme.LocalChattyPalette
import com.example.chatty.util.TimeFormat
import kotlinx.coroutines.launch

/**
 * `onUpdatePreferences` always receives the complete desired pair `(pinned, muted)`, with exactly
 * one value flipped from the current `chat`. `onClearChat` is called only after the confirmation
 * dialog is accepted, and `onDismiss` is called right after it.
 */
@Composable
fun ContactInfoDialog(
    chat: ChatDto,
    peer: UserDto,
    onDismiss: () -> Unit,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    onSearchInChat: () -> Unit,
    onOpenMediaHub: () -> Unit,
    onUpdatePreferences: (Boolean, Boolean) -> Unit,
    onClearChat: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val palette = LocalChattyPalette.current
    // Starts false and is meaningful only once `blockLoaded` is true. It is also flipped locally
    // after a successful block or unblock, without reloading the list.
    var isBlocked by remember { mutableStateOf(false) }
    var blockLoaded by remember { mutableStateOf(false) }
    // Null means the storage request has not finished or has failed. There is no retry, so a
    // failure leaves the row showing the loading text.
    val storageState = remember { mutableStateOf<ChatStorageDto?>(null) }
    var storage by storageState
    val showStorageDetailsState = remember { mutableStateOf(false) }
    var showStorageDetails by showStorageDetailsState
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState

    // Loads the peer's block status and the chat's storage usage.
    LaunchedEffect(chat.id, peer.id) {
        // The block status comes from scanning the whole blocked-user list for the peer's id. If
        // the call throws, the failure is swallowed and `isBlocked` stays false. The effect
        // restarts only when the chat or peer id changes, not when other fields of `chat` change.
        runCatching { container.authRepository.listBlockedUsers() }
            .onSuccess { list -> isBlocked = list.any { it.id == peer.id } }
        // Set even when the lookup failed, so the block row then appears in its "not blocked"
        // form.
        blockLoaded = true
        // Runs after the block lookup finishes, because both calls are sequential suspensions
        // inside the same effect.
        runCatching { container.chatRepository.getChatStorage(chat.id) }
            .onSuccess { storage = it }
    }

    // Recomputed only when the raw avatar path changes, so recompositions do not rebuild the
    // absolute URL.
    val avatarUrl = remember(peer.avatarUrl) { container.chatRepository.absoluteMediaUrl(peer.avatarUrl) }
    // Falls back to the username when the display name is empty or whitespace.
    val displayName = peer.displayName.ifBlank { peer.username }

    // Turning off the platform default width lets the `Surface` size itself as fractions of the
    // window: 94% of the width and 88% of the height.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.88f),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Box(Modifier.fillMaxSize()) {
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp),
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть")
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 22.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The initials take the first character of up to two space-separated words,
                    // uppercased. For example, "anna maria petrova" gives "AM" and "Ivan" gives
                    // "I". Empty parts from repeated spaces are dropped by `mapNotNull`, and an
                    // all-blank name yields an empty string.
                    ContactInfoAvatar(
                        avatarUrl = avatarUrl,
                        fallbackSeed = peer.username,
                        initials = displayName
                            .split(" ")
                            .mapNotNull { part -> part.firstOrNull()?.uppercase() }
                            .take(2)
                            .joinToString(""),
                        palette = palette,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Online wins. Otherwise the formatted last-seen time is shown, and when that
                    // is null a generic "recently" text is used instead.
                    val statusText = if (peer.isOnline) {
                        "онлайн"
                    } else {
                        peer.lastSeen?.let { TimeFormat.lastSeen(it) } ?: "был(а) недавно"
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = displayName,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            text = statusText,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (peer.isOnline) palette.success else palette.textSecondary,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Each of the four pills has weight 1, so they split the row width equally,
                    // minus three 8 dp gaps.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        QuickActionPill(
                            icon = Icons.Default.Call,
                            label = "Голос",
                            modifier = Modifier.weight(1f),
                            onClick = onVoiceCall,
                        )
                        QuickActionPill(
                            icon = Icons.Default.Videocam,
                            label = "Видео",
                            modifier = Modifier.weight(1f),
                            onClick = onVideoCall,
                        )
                        QuickActionPill(
                            icon = Icons.Default.Search,
                            label = "Поиск",
                            modifier = Modifier.weight(1f),
                            onClick = onSearchInChat,
                        )
                        QuickActionPill(
                            icon = Icons.Default.Photo,
                            label = "Медиа",
                            modifier = Modifier.weight(1f),
                            onClick = onOpenMediaHub,
                        )
                    }
                    HorizontalDivider()
                    ContactInfoSection(title = "Информация") {
                        // Both username rows are hidden when the username is blank. The copied
                        // text includes the leading "@", and a toast confirms the copy.
                        if (peer.username.isNotBlank()) {
                            InfoActionRow(
                                icon = Icons.Default.AlternateEmail,
                                title = "@${peer.username}",
                                subtitle = "Имя пользователя",
                                onClick = {
                                    clipboard.setText(AnnotatedString("@${peer.username}"))
                                    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                                },
                            )
                        }
                        // This row copies a profile link built from the username. It is the exact
                        // string shown as the subtitle.
                        if (peer.username.isNotBlank()) {
                            InfoActionRow(
                                icon = Icons.Default.Link,
                                title = "Скопировать профиль",
                                subtitle = "https://t.me/${peer.username}",
                                onClick = {
                                    clipboard.setText(AnnotatedString("https://t.me/${peer.username}"))
                                    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                                },
                            )
                        }
                        // Tapping toggles the breakdown even before the data arrives. The
                        // breakdown itself appears only once `storage` is non-null.
                        InfoActionRow(
                            icon = Icons.Default.Storage,
                            title = "Занятое место в чате",
                            subtitle = storage?.let { formatBytes(it.totalBytes) } ?: "загрузка...",
                            onClick = { showStorageDetails = !showStorageDetails },
                        )
                        if (showStorageDetails && storage != null) {
                            // A local copy is needed because a delegated `var` cannot be
                            // smart-cast after the null check.
                            val s = storage!!
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 40.dp, end = 8.dp, bottom = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text("Медиа: ${formatBytes(s.mediaBytes)}", style = MaterialTheme.typography.labelSmall, color = palette.textSecondary)
                                Text("Сообщения: ${formatBytes(s.messagesBytes)}", style = MaterialTheme.typography.labelSmall, color = palette.textSecondary)
                                Text("Файлы: ${formatBytes(s.filesBytes)}", style = MaterialTheme.typography.labelSmall, color = palette.textSecondary)
                            }
                        }
                    }
                    // The English rows of the same card: the hub entry, which closes this card first,
                    // and the storage counts with their clear button.
                    ContactInfoSection(title = "Media & storage") {
                        ContactInfoDialogContent(onDismiss, onOpenMediaHub, storageState, showStorageDetailsState, confirmClearState)()
                    }
                    ContactInfoSection(title = "Чат") {
                        // The current `chat` values choose the icon and subtitle. Tapping asks the
                        // caller to flip pinning while keeping the mute state as it is.
                        InfoActionRow(
                            icon = if (chat.isPinned) Icons.Default.PushPin else Icons.Outlined.PushPin,
                            title = "Закрепить",
                            subtitle = if (chat.isPinned) "Закреплён" else "Не закреплён",
                            onClick = { onUpdatePreferences(!chat.isPinned, chat.isMuted) },
                        )
                        // Same pattern as the pin row: this one flips mute and passes the pin
                        // state through unchanged.
                        InfoActionRow(
                            icon = if (chat.isMuted) Icons.Default.NotificationsOff else Icons.Default.Notifications,
                            title = "Уведомления",
                            subtitle = if (chat.isMuted) "Без звука" else "Со звуком",
                            onClick = { onUpdatePreferences(chat.isPinned, !chat.isMuted) },
                        )
                        InfoActionRow(
                            icon = Icons.Default.Settings,
                            title = "Отображение в чате",
                            subtitle = "Как показывать чат в списке",
                            onClick = {},
                        )
                    }
                    ContactInfoSection(title = "Действия") {
                        // The row is withheld until the lookup completes, so the user cannot act
                        // on the placeholder `false` value. Its subtitle is null when the username
                        // is blank, which hides it.
                        if (blockLoaded) {
                            InfoActionRow(
                                icon = if (isBlocked) Icons.Default.Lock else Icons.Default.LockOpen,
                                title = if (isBlocked) "Разблокировать" else "Заблокировать",
                                subtitle = peer.username.takeIf { it.isNotBlank() }?.let { "@$it" },
                                tint = palette.danger,
                                onClick = {
                                    scope.launch {
                                        // A local state flip and a toast happen only after the
                                        // repository call returns. If the call throws, `isBlocked`
                                        // is left unchanged and the exception's message, or a
                                        // generic error text, is shown instead.
                                        runCatching {
                                            if (isBlocked) {
                                                container.authRepository.unblockUser(peer.id)
                                                Toast.makeText(context, "Разблокирован", Toast.LENGTH_SHORT).show()
                                                isBlocked = false
                                            } else {
                                                container.authRepository.blockUser(peer.id)
                                                Toast.makeText(context, "Заблокирован", Toast.LENGTH_SHORT).show()
                                                isBlocked = true
                                            }
                                        }.onFailure { t ->
                                            Toast.makeText(context, t.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                },
                            )
                        }
                        InfoActionRow(
                            icon = Icons.Default.DeleteOutline,
                            title = "Очистить чат",
                            subtitle = "Удалить все сообщения",
                            tint = palette.danger,
                            onClick = { confirmClear = true },
                        )
                    }
                }
            }
        }
    }

    // The confirmation is composed outside the main `Dialog`, so it opens as its own window on top
    // of it. Confirming clears the flag first, then calls the caller's clear action and closes the
    // contact card.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmClear = false
                        onClearChat()
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("Очистить") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Отмена") } },
            title = { Text("Очистить переписку?") },
            text = { Text("Все сообщения будут удалены у обоих.") },
        )
    }
}

/**
 * A tappable tile with an icon above a label. The caller's modifier is applied to the outer
 * `Surface`, which is how the weights from the row take effect. The label is kept to one line and
 * ellipsized so the four equal-width tiles stay the same height.
 */
@Composable
private fun QuickActionPill(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val pillShape = RoundedCornerShape(14.dp)
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = pillShape,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Text(
                label,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A full-width clickable row: leading icon, a title and optional subtitle in a weighted column,
 * and a trailing chevron. The column takes all leftover width, so long text wraps instead of
 * pushing the chevron off screen.
 */
@Composable
internal fun InfoActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    tint: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.primary,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The title takes the tint color only when the tint is equal to the theme's error
            // color. Any other tint colors just the leading icon, and the title stays in
            // `onSurface`.
            Text(
                title,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = if (tint == MaterialTheme.colorScheme.error) tint else MaterialTheme.colorScheme.onSurface,
            )
            // A null, empty or whitespace-only subtitle is skipped entirely, so rows without one
            // collapse to a single line.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The chevron is decorative, which is why it has no content description.
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The peer's photo, or [initials] on a circle whose colour follows [fallbackSeed], so one user
 * keeps one colour; the ring takes the style's accent.
 */
@Composable
internal fun ContactInfoAvatar(
    avatarUrl: String?,
    fallbackSeed: String,
    initials: String,
    palette: ChattyStylePalette,
    modifier: Modifier = Modifier,
) {
    val fallback = Color.hsl(fallbackSeed.hashCode().mod(360).toFloat(), 0.5f, 0.42f)
    Box(
        modifier
            .size(96.dp)
            .clip(CircleShape)
            .background(fallback)
            .border(2.dp, palette.accent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (avatarUrl != null) {
            AsyncImage(avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(initials, style = MaterialTheme.typography.headlineMedium, color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A titled group of rows on a rounded card. */
@Composable
internal fun ContactInfoSection(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        ) {
            Column { content() }
        }
    }
}

/** A byte count in the largest unit that keeps it at 1 or more, as the settings show sizes. */
internal fun formatBytes(bytes: Long): String = bytes.formatBytes()
