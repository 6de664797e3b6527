/*
 * Holds one immutable snapshot of the chat list screen: chats, call logs, tab and filter, current
 * user, connection state, and search query and results.
 */
package com.example.chatty.ui.chats

import com.example.chatty.data.api.CallLogDto
import com.example.chatty.data.api.ChatDto
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.ws.WsConnectionState

/**
 * Defaults describe the first render: loading is true, callsLoading and searching are false, lists
 * are empty, the user is null and the connection is DISCONNECTED.
 */
data class ChatListUiState(
    val loading: Boolean = true,
    val chats: List<ChatDto>             = emptyList(),
    val calls: List<CallLogDto>         = emptyList(),
    val callsLoading: Boolean            = false,
    val selectedTab: Int = 0,
    val selectedFilter: ChatFilter       = ChatFilter.ALL,
    val lockedUnlocked: Boolean          = false,
    val me: UserDto?                     = null,
    val connectionState: WsConnectionState = WsConnectionState.DISCONNECTED,
    val searchOpen: Boolean              = false,
    val searchQuery: String              = "",
    val searchResults: List<UserDto>     = emptyList(),
    val globalSearchResults: List<MessageDto> = emptyList(),
    val searching: Boolean               = false,
    val showArchived: Boolean            = false,
    val error: String?                   = null,
)
