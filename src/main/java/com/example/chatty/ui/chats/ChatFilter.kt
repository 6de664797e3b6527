/*
 * Enumerates filter modes; ChatListUiState starts with ALL selected.
 */
package com.example.chatty.ui.chats

enum class ChatFilter { ALL, UNREAD, GROUPS, ARCHIVED, LOCKED }
