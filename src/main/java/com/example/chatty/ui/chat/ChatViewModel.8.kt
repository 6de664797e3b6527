/*
 * Holds one chat's screen state and turns user actions into repository calls for the fixed chatId.
 * Each action launches a coroutine and merges the returned message or chat into the shared state
 * flow. Any thrown error is stored as the state's error message instead of propagating.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.data.repo.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Only _state is written here, so observers of state see updates only if state is backed by
 * _state.
 */
class ChatViewModel(
    private val chatId: String,
    private val chatRepo: ChatRepository,
    private val _state: MutableStateFlow<ChatUiState>,
    val state: StateFlow<ChatUiState>,
) : ViewModel() {

    fun toggleChecklistItem(messageId: String, itemId: String) {
        viewModelScope.launch {
            // A repository failure goes to onFailure, which sets error and leaves the other fields
            // as they were.
            runCatching { chatRepo.toggleChecklistItem(chatId, messageId, itemId) }
                .onSuccess { updated ->
                    _state.update { s ->
                        s.copy(messages = s.messages.map {
                            // Only the message with the returned id is replaced; if none matches,
                            // the list is left unchanged.
                            if (it.id == updated.id) updated else it
                        })
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun addChecklistItem(messageId: String, assigneeId: String, text: String) {
        val clean = text.trim()
        // Text is trimmed first, so " milk " is sent as "milk" and "   " returns without calling
        // the repository.
        if (clean.isBlank() || assigneeId.isBlank()) return
        viewModelScope.launch {
            runCatching { chatRepo.addChecklistItem(chatId, messageId, assigneeId, clean) }
                .onSuccess { updated ->
                    _state.update { s ->
                        s.copy(messages = s.messages.map {
                            if (it.id == updated.id) updated else it
                        })
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun updateGroupConfig(
        title: String?,
        description: String?,
        onlyAdminsEditInfo: Boolean?,
        onlyAdminsSend: Boolean?,
        onlyAdminsAddMembers: Boolean? = null,
        onSuccess: () -> Unit = {}
    ) {
        viewModelScope.launch {
            runCatching { chatRepo.updateChat(chatId, title, description, onlyAdminsEditInfo, onlyAdminsSend, onlyAdminsAddMembers) }
                .onSuccess { updatedChat ->
                    _state.update { it.copy(chat = updatedChat) }
                    // The callback runs only after the new chat is in state, never on failure.
                    onSuccess()
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun updateChatPreferences(isMuted: Boolean? = null, saveToGallery: Boolean? = null) {
        viewModelScope.launch {
            runCatching { chatRepo.updateChatPreferences(chatId, isMuted, saveToGallery) }
                .onSuccess {
                    _state.update { s ->
                        val c = s.chat
                        if (c != null) {
                            // A null argument keeps the current value, so isMuted = true with
                            // saveToGallery = null changes only isMuted; with no chat loaded,
                            // state stays as it is.
                            s.copy(chat = c.copy(
                                isMuted = isMuted ?: c.isMuted,
                                saveToGallery = saveToGallery ?: c.saveToGallery
                            ))
                        } else s
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

}
