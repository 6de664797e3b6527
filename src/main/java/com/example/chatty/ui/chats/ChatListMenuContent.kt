/*
 * The items of the chat list's overflow menu. Each item closes the menu first; settings and
 * logout call the caller's callbacks, the others raise the flag of the dialog the screen shows.
 * The admin item exists only for admins.
 */
package com.example.chatty.ui.chats

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.chatty.R

@Composable
internal fun ChatListMenuContent(
    isAdmin: Boolean,
    onOpenSettings: () -> Unit,
    vm: ChatListViewModel,
    onLogout: () -> Unit,
    showOverflowMenu: MutableState<Boolean>,
    showAdminSheet: MutableState<Boolean>,
    showBroadcastDialog: MutableState<Boolean>,
    showStarredVault: MutableState<Boolean>,
    showDevicesSecurityDialog: MutableState<Boolean>,
) {
    @Composable
    fun item(label: String, onClick: () -> Unit) =
        DropdownMenuItem(text = { Text(label) }, onClick = { showOverflowMenu.value = false; onClick() })

    item(stringResource(R.string.settings), onOpenSettings)
    item("Broadcast lists") { showBroadcastDialog.value = true }
    item("Starred messages") { showStarredVault.value = true }
    item("Linked devices") { showDevicesSecurityDialog.value = true }
    if (isAdmin) item("Admin panel") { showAdminSheet.value = true }
    item(stringResource(R.string.logout), onLogout)
}
