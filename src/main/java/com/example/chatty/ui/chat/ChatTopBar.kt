/*
 * Builds the chat screen's Material 3 top app bar from values captured when the instance is
 * constructed. When invoked, it places the title, back navigation and action composables into the
 * bar's three slots and forwards the relevant fields to each. The title and action slots receive
 * the same showGroupSettingsDelegate and showContactInfoDelegate objects, so a flag written from
 * either slot is seen by the other and by whoever owns those states. The String, Boolean and
 * UserDto fields are fixed for an instance, so new values need a new ChatTopBar. The State and
 * MutableState holders are shared objects whose contents can change between compositions.
 */
package com.example.chatty.ui.chat

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.chatty.data.api.UserDto

/** Top app bar of the chat screen with a translucent surface background. */
internal class ChatTopBar(
    private val isGroup: Boolean,
    private val otherUser: UserDto?,
    private val showGroupSettingsDelegate: MutableState<Boolean>,
    private val showContactInfoDelegate: MutableState<Boolean>,
    private val headerAvatarUrl: String?,
    private val title: String?,
    private val subtitle: String?,
    private val stateDelegate: State<ChatUiState>,
    private val onBack: () -> Unit,
    private val context: Context,
    private val chatId: String,
    private val targetId: String?,
    private val targetName: String?,
    private val showChatMenuDelegate: MutableState<Boolean>,
    private val showSearchBarDelegate: MutableState<Boolean>,
    private val searchQueryDelegate: MutableState<String>,
    private val showChatHubDelegate: MutableState<Boolean>,
    private val showThemeDialogDelegate: MutableState<Boolean>,
    private val showExportDialogDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Both the title and the actions get title, isGroup and otherUser. The container colour
        // copies the theme's surface colour with only alpha changed, so the bar follows the active
        // colour scheme.
        TopAppBar(
            title = {
                ChatTopBarTitle(
                    isGroup = isGroup,
                    otherUser = otherUser,
                    showGroupSettingsDelegate = showGroupSettingsDelegate,
                    showContactInfoDelegate = showContactInfoDelegate,
                    headerAvatarUrl = headerAvatarUrl,
                    title = title,
                    subtitle = subtitle,
                    stateDelegate = stateDelegate,
                )
            },
            navigationIcon = { ChatTopBarNavigation(onBack = onBack) },
            actions = {
                ChatTopBarActions(
                    context = context,
                    chatId = chatId,
                    isGroup = isGroup,
                    targetId = targetId,
                    title = title,
                    targetName = targetName,
                    otherUser = otherUser,
                    showGroupSettings = showGroupSettingsDelegate,
                    showContactInfo = showContactInfoDelegate,
                    showChatMenu = showChatMenuDelegate,
                    showSearchBar = showSearchBarDelegate,
                    searchQuery = searchQueryDelegate,
                    showChatHub = showChatHubDelegate,
                    showThemeDialog = showThemeDialogDelegate,
                    showExportDialog = showExportDialogDelegate,
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
            ),
        )
    }
}
