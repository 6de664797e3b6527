/*
 * Holds the UI state for one chat and runs chat and group actions against the repository in
 * viewModelScope. Each action wraps a repository call in runCatching. On success it either updates
 * the shared state flow or calls a caller-supplied callback. On failure it stores the exception
 * message in errorMessage. Every state change goes through _state.update, so only this class can
 * change what observers see.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.data.repo.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val chatId: String,
    private val chatRepo: ChatRepository
) : ViewModel() {

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    fun clearChat(onSuccess: () -> Unit) {
        viewModelScope.launch {
            runCatching { chatRepo.clearChat(chatId) }
                .onSuccess {
                    // Messages and the pinned message are cleared locally before onSuccess runs,
                    // so the caller already sees an empty chat.
                    _state.update {
                        it.copy(messages = emptyList(), pinnedMessage = null)
                    }
                    onSuccess()
                }
                .onFailure { e -> _state.update { it.copy(errorMessage = e.message) } }
        }
    }

    fun leaveGroup(onLeft: () -> Unit = {}) {
        // If the current user is not known yet, this returns without launching, and neither onLeft
        // nor an error is reported.
        val meId = _state.value.me?.id ?: return
        viewModelScope.launch {
            runCatching { chatRepo.removeMember(chatId, meId) }
                .onSuccess { onLeft() }
                .onFailure { e -> _state.update { it.copy(errorMessage = e.message) } }
        }
    }

    fun updateMemberRole(userId: String, role: String) {
        viewModelScope.launch {
            runCatching { chatRepo.updateMemberRole(chatId, userId, role) }
                .onSuccess {
                    _state.update { s ->
                        val c = s.chat ?: return@update s
                        val updatedMembers = c.members.map { m ->
                            if (m.userId == userId) m.copy(role = role) else m
                        }
                        s.copy(chat = c.copy(members = updatedMembers))
                    }
                }
                .onFailure { e -> _state.update { it.copy(errorMessage = e.message) } }
        }
    }

    fun addGroupMember(userId: String) {
        viewModelScope.launch {
            runCatching { chatRepo.addMember(chatId, userId) }
                .onSuccess { 
                    // Refresh to show new member
                    runCatching { chatRepo.listChats() }
                        .getOrNull()
                        ?.find { it.id == chatId }
                        ?.let { chat ->
                            _state.update { it.copy(chat = chat) }
                        }
                }
                .onFailure { e -> _state.update { it.copy(errorMessage = e.message) } }
        }
    }
}
