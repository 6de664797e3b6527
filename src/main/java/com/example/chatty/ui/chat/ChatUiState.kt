/*
 * Holds one immutable snapshot of a chat screen, whose defaults describe a screen that is still
 * loading with no chat, messages, draft, reply target or selection.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.ChatDto
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.ws.WsConnectionState

/**
 * As a data class, it is changed through copy(), and two snapshots with equal fields compare
 * equal.
 */
data class ChatUiState(
    val loading: Boolean = true,
    val chat: ChatDto? = null,
    val me: UserDto? = null,
    val messages: List<MessageDto> = emptyList(),
    val error: String? = null,
    val connectionState: WsConnectionState = WsConnectionState.DISCONNECTED,
    val typingUsers: Set<String> = emptySet(),
    val draftText: String = "",
    val firstNewMessageId: String? = null,
    val replyingTo: MessageDto? = null,
    val selectedMessageIds: Set<String> = emptySet(),
)
