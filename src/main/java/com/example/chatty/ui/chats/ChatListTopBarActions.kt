/*
 * Renders the trailing actions of the chat list top bar: a pill-shaped search button and a round
 * overflow button with an anchored dropdown menu. The class acts as a composable lambda over
 * RowScope. It reads the screen state for the current user's role and passes the caller's
 * callbacks and MutableState flags through to the menu content. Opening the menu only sets
 * showOverflowMenu to true, and dismissing it sets the flag back to false.
 */
package com.example.chatty.ui.chats

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own, because every visibility flag is a caller-owned MutableState, so a
 * write here recomposes any reader of that flag elsewhere.
 */
internal class ChatListTopBarActions(
    private val vm: ChatListViewModel,
    private val uiState: State<ChatListUiState>,
    private val showOverflowMenu: MutableState<Boolean>,
    private val onOpenSettings: () -> Unit,
    private val onLogout: () -> Unit,
    private val showAdminSheet: MutableState<Boolean>,
    private val showBroadcastDialog: MutableState<Boolean>,
    private val showStarredVault: MutableState<Boolean>,
    private val showDevicesSecurityDialog: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading uiState.value during composition subscribes this call, so each new
        // ChatListUiState recomposes the actions.
        val s = uiState.value
        // The admin check ignores case and handles nulls: "Admin" or "ADMIN" gives true, while a
        // null user or role gives false.
        val isAdmin = s.me?.role?.equals("admin", ignoreCase = true) == true

        // RoundedCornerShape(50) rounds each corner by 50 percent of the size, which turns the
        // button into a full pill.
        Surface(
            onClick = { vm.openSearch(true) },
            shape = RoundedCornerShape(50),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)),
            modifier = Modifier.padding(end = 4.dp)
        ) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                Icon(Icons.Outlined.Search, contentDescription = "Buscar")
            }
        }

        // Overflow button with its anchored dropdown menu
        Box(Modifier) {
            // The overflow button and the DropdownMenu share one Box, so the menu opens anchored
            // to this button.
            Surface(
                onClick = { showOverflowMenu.value = true },
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                modifier = Modifier.padding(end = 8.dp).size(36.dp)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.MoreVert, contentDescription = "Más", modifier = Modifier.size(20.dp))
                }
            }

            // The menu stays open only while the shared flag is true, and an outside tap or back
            // press clears it through onDismissRequest.
            DropdownMenu(
                expanded = showOverflowMenu.value,
                onDismissRequest = { showOverflowMenu.value = false }
            ) {
                ChatListMenuContent(
                    isAdmin = isAdmin,
                    onOpenSettings = onOpenSettings,
                    vm = vm,
                    onLogout = onLogout,
                    showOverflowMenu = showOverflowMenu,
                    showAdminSheet = showAdminSheet,
                    showBroadcastDialog = showBroadcastDialog,
                    showStarredVault = showStarredVault,
                    showDevicesSecurityDialog = showDevicesSecurityDialog,
                )
            }
        }
    }
}
