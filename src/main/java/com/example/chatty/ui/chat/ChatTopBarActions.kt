/*
 * Builds the trailing part of a chat screen's top bar: a pill-shaped surface around the call
 * buttons, then a round options button with a dropdown menu. Every panel, the search bar and the
 * menu itself are shown or hidden through MutableState flags that the caller owns, so this code
 * holds no state of its own and only flips those flags. Each menu item closes the menu before
 * raising its own flag.
 */
package com.example.chatty.ui.chat

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.chatty.data.api.UserDto

@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun RowScope.ChatTopBarActions(
    context: Context,
    chatId: String,
    isGroup: Boolean,
    targetId: String?,
    title: String?,
    targetName: String?,
    otherUser: UserDto?,
    showGroupSettings: MutableState<Boolean>,
    showContactInfo: MutableState<Boolean>,
    showChatMenu: MutableState<Boolean>,
    showSearchBar: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    showChatHub: MutableState<Boolean>,
    showThemeDialog: MutableState<Boolean>,
    showExportDialog: MutableState<Boolean>
) {
    // RoundedCornerShape(50) takes a percentage, so each corner is half the smaller side, giving a
    // fully rounded pill however wide the title grows.
    Surface(
        modifier = Modifier.padding(end = 4.dp),
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.28f))
    ) {
        // The group-settings and contact-info flags are passed straight through, so opening those
        // panels is left to ChatTopBarCallButtons rather than handled here.
        ChatTopBarCallButtons(
            context = context,
            chatId = chatId,
            isGroup = isGroup,
            targetId = targetId,
            title = title,
            targetName = targetName,
            otherUser = otherUser,
            showGroupSettings = showGroupSettings,
            showContactInfo = showContactInfo
        )
    }

    // The Box gives the DropdownMenu a parent to anchor to, so the menu opens next to the options
    // button rather than elsewhere in the row.
    Box {
        Surface(
            modifier = Modifier
                .padding(end = 8.dp)
                .size(36.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.28f)),
            onClick = { showChatMenu.value = true }
        ) {
            // With a 36dp circle and 7dp padding on each side, the glyph gets 36 - 2 × 7 = 22dp.
            Icon(
                Icons.Rounded.MoreVert,
                contentDescription = "Options",
                modifier = Modifier.padding(7.dp)
            )
        }

        // The menu's visibility follows showChatMenu alone: the button sets it true, and a tap
        // outside or the back key sets it false through onDismissRequest.
        DropdownMenu(
            expanded = showChatMenu.value,
            onDismissRequest = { showChatMenu.value = false }
        ) {
            // Search toggles rather than only opening. The check below reads the flag after the
            // toggle, so the new value decides: closing an open bar with the query "hi" resets it
            // to "", while opening leaves the query as it was.
            DropdownMenuItem(
                text = { Text("Search Messages") },
                onClick = {
                    showChatMenu.value = false
                    showSearchBar.value = !showSearchBar.value
                    // Closing the search bar also clears the query
                    if (!showSearchBar.value) {
                        searchQuery.value = ""
                    }
                },
                leadingIcon = { Icon(Icons.Rounded.Search, null) }
            )
            // This item, and the two after it, only set their flag to true and never clear it, so
            // hiding the hub, theme or export dialog depends on the code that reads that flag
            // setting it back to false.
            DropdownMenuItem(
                text = { Text("Message Tools") },
                onClick = {
                    showChatMenu.value = false
                    showChatHub.value = true
                },
                leadingIcon = { Icon(Icons.Rounded.Chat, null) }
            )
            DropdownMenuItem(
                text = { Text("Change Theme") },
                onClick = {
                    showChatMenu.value = false
                    showThemeDialog.value = true
                },
                leadingIcon = { Icon(Icons.Rounded.Palette, null) }
            )
            DropdownMenuItem(
                text = { Text("Export Chat") },
                onClick = {
                    showChatMenu.value = false
                    showExportDialog.value = true
                },
                leadingIcon = { Icon(Icons.Rounded.FileDownload, null) }
            )
        }
    }
}
