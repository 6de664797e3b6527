/*
 * Renders the top area of a chat screen from state its caller passes in. It shows either a
 * selection action bar or the normal header, then an optional pinned-message banner and an
 * optional search bar below it. Everything is read from the shared ChatUiState and the
 * MutableState flags, so the caller's dialogs and menus open when those flags flip rather than
 * through return values. Two values are cached in the composition and rebuilt only when their
 * inputs change: the resolved avatar URL and the pinned-banner click handler. Tapping the banner
 * scrolls the shared LazyListState to the pinned message.
 */
package com.example.chatty.ui.chat

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.chatty.container
import com.example.chatty.data.api.UserDto
import com.example.chatty.ui.theme.ChattyStylePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds every input by reference. Flags such as showSearchBar are read during composition, so any
 * write to them recomposes this content.
 */
internal class ChatScreenInnerContent(
    private val otherUser: UserDto?,
    private val palette: ChattyStylePalette,
    private val stateDelegate: State<ChatUiState>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val vm: ChatViewModel,
    private val showForwardDialog: MutableState<Boolean>,
    private val pendingBulkDelete: MutableState<Boolean>,
    private val isGroup: Boolean,
    private val showGroupSettings: MutableState<Boolean>,
    private val showContactInfo: MutableState<Boolean>,
    private val title: String?,
    private val subtitle: String?,
    private val onBack: () -> Unit,
    private val context: Context,
    private val chatId: String,
    private val targetId: String?,
    private val targetName: String?,
    private val showChatMenu: MutableState<Boolean>,
    private val showSearchBar: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val showChatHub: MutableState<Boolean>,
    private val showThemeDialog: MutableState<Boolean>,
    private val showExportDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A non-empty selection replaces the normal header with a selection bar. Once the
        // selection is empty again, the next recomposition brings the normal header back.
        if (!stateDelegate.value.selectedMessageIds.isEmpty()) {
            // The surface colour at 55% alpha lets the content behind the bar show through.
            val colors =
                    TopAppBarDefaults.topAppBarColors(
                            containerColor =
                                    MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
                    )
            TopAppBar(
                    title = {
                        ChatScreenSelectionTitle(stateDelegate)
                    },
                    navigationIcon = {
                        ChatScreenSelectionNavigationIcon(vm)
                    },
                    actions = {
                        ChatScreenSelectionMenu(
                                vm,
                                showForwardDialog,
                                pendingBulkDelete,
                        )
                    },
                    colors = colors,
            )
        } else {
            val chat = stateDelegate.value.chat
            val chatAvatarUrl = chat?.avatarUrl
            val otherUserAvatarUrl = otherUser?.avatarUrl
            // The cached URL is reused until either avatar input changes.
            val headerAvatarUrl =
                    remember(chatAvatarUrl, otherUserAvatarUrl) {
                        // Example: a chat with no avatar and another user with one resolves the
                        // user's avatar through absoluteMediaUrl. A chat with its own avatar
                        // always takes the chat's avatar.
                        val chatRepository = container.chatRepository
                        // The chat's own avatar wins; otherwise fall back to the other user's.
                        val avatarUrl: String? = chatAvatarUrl ?: otherUserAvatarUrl
                        chatRepository.absoluteMediaUrl(avatarUrl)
                    }
            // The "pro" style draws a slightly heavier hairline border, 1dp instead of 0.75dp;
            // every other style gets 0.75dp.
            val borderWidth =
                    if (palette.style == "pro") 1.dp
                    else 0.75.dp
            Surface(
                    color = Color.Transparent,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                    border = BorderStroke(borderWidth, palette.hairlineBorder),
                    content = {
                        ChatTopBar(
                                isGroup,
                                otherUser,
                                showGroupSettings,
                                showContactInfo,
                                headerAvatarUrl,
                                title,
                                subtitle,
                                stateDelegate,
                                onBack,
                                context,
                                chatId,
                                targetId,
                                targetName,
                                showChatMenu,
                                showSearchBar,
                                searchQuery,
                                showChatHub,
                                showThemeDialog,
                                showExportDialog,
                        )()
                    },
            )
        }
        val chat = stateDelegate.value.chat
        val pinnedMsgId = chat?.pinnedMessageId
        // The banner appears only when the pinned message is among the loaded messages. A pinned
        // id with no matching loaded message shows nothing.
        val pinnedMsg =
                stateDelegate.value.messages.firstOrNull { it.id == pinnedMsgId }
        if (pinnedMsg != null) {
            // The click lambda is rebuilt only when the state holder, pinned id, scope or list
            // state changes. This keeps the clickable modifier's handler identical across
            // recompositions that change none of those four.
            val onPinnedBannerClick: () -> Unit =
                    remember(stateDelegate, pinnedMsgId, scope, listState) {
                        // The lambda captures the state holder, not the message list, so the index
                        // is looked up at click time against whatever messages are current then.
                        {
                            scrollToPinnedMessage(scope, stateDelegate, pinnedMsgId, listState)
                        }
                    }
            Surface(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onPinnedBannerClick),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    tonalElevation = Dp(2f),
                    content = {
                        ChatScreenPinnedMessage(vm, pinnedMsg)
                    },
            )
        }
        // The search bar stacks below the header and the banner, and it receives both the query
        // and the visibility flag.
        if (showSearchBar.value) {
            Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = Dp(2f),
                    content = {
                        ChatScreenSearchBar(searchQuery, showSearchBar)
                    },
            )
        }
    }

    /**
     * Finds the pinned message's position by a linear scan and scrolls there, treating its
     * position in messages as the lazy list item index. Example: for messages a, b, c with b
     * pinned, the scan stops at index 1 and calls scrollToItem(1). With no match the index becomes
     * -1 and nothing scrolls.
     */
    private fun scrollToPinnedMessage(
        scope: CoroutineScope,
        stateDelegate: State<ChatUiState>,
        pinnedMsgId: String?,
        listState: LazyListState,
    ) {
        val messages = stateDelegate.value.messages
        var index = 0
        val iterator = messages.iterator()
        while (true) {
            if (!iterator.hasNext()) {
                index = -1
                break
            } else if (iterator.next().id == pinnedMsgId) {
                break
            } else {
                index++
            }
        }
        if (index >= 0) {
            // scrollToItem suspends, so it runs in the given coroutine scope. The jump is
            // immediate rather than animated.
            scope.launch {
                listState.scrollToItem(index)
            }
        }
    }
}
