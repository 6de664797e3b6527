/*
 * Holds the UI state of one chat in a StateFlow and changes it in response to user actions such as
 * sending a contact card, deleting messages and changing the theme. Deletions update the local
 * state first and then call the repository. If the repository call fails, the chat is reloaded
 * from the server and the error is stored in the state.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.data.api.ChatDto
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.data.ws.WebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val chatId: String,
    private val chatRepo: ChatRepository,
    private val ws: WebSocketClient
) : ViewModel() {
    /**
     * This is the only mutable state, and every change goes through update so that coroutines
     * working on it at the same time do not overwrite each other's edits.
     */
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    fun sendContactCard(name: String, specialId: String) {
        // For example, name Ann and id 42 produce the payload Ann|42.
        val payload = "$name|$specialId"
        val sentOverWs = ws.sendMessage(chatId, "contact", payload)
        // Fall back to the REST API when the socket could not send the card
        if (!sentOverWs) {
            viewModelScope.launch {
                runCatching { chatRepo.sendMessage(chatId, "contact", payload) }
                    .onSuccess { msg ->
                        _state.update {
                            // The message is added only if no message with the same id is already
                            // present, so a copy that has already arrived is not shown twice.
                            if (it.messages.none { m -> m.id == msg.id })
                                it.copy(messages = (it.messages + msg).sortedBy { m -> m.id })
                            else it
                        }
                    }
            }
        }
    }

    fun updateLocalTheme(wallpaper: String?, themeColor: String?) {
        // If no chat is loaded yet, chat stays null and the theme values are dropped.
        _state.update { it.copy(chat = it.chat?.copy(wallpaper = wallpaper, themeColor = themeColor)) }
    }

    fun deleteMessage(messageId: String, scope: String = "everyone") {
        viewModelScope.launch {
            _state.update { it.copy(messages = it.messages.filter { m -> m.id != messageId }) }
            // Only the everyone scope is announced over the socket, but the REST call below runs
            // for every scope.
            if (scope == "everyone") ws.sendDeleteMessage(chatId, messageId)
            // On failure reload from the server and show the error
            runCatching { chatRepo.deleteMessage(chatId, messageId, scope) }
                .onFailure { e -> load(); _state.update { it.copy(error = e.message) } }
        }
    }

    fun toggleSelectMessage(messageId: String) {
        _state.update {
            val next = if (it.selectedMessageIds.contains(messageId)) it.selectedMessageIds - messageId else it.selectedMessageIds + messageId
            it.copy(selectedMessageIds = next)
        }
    }

    fun clearSelection() { _state.update { it.copy(selectedMessageIds = emptySet()) } }

    fun updateChatLocal(updated: ChatDto) {
        _state.update { it.copy(chat = updated) }
    }

    fun bulkDelete(scope: String) {
        // The ids are read before the launch, and an empty selection leaves the state untouched.
        val ids = _state.value.selectedMessageIds.toList()
        if (ids.isEmpty()) return
        // Every scope other than me is treated as delete_everyone.
        val action = if (scope == "me") "delete_me" else "delete_everyone"
        viewModelScope.launch {
            // Removing the messages and clearing the selection happen in one update, so no
            // selected id remains for a message that has been removed.
            _state.update { it.copy(messages = it.messages.filterNot { m -> ids.contains(m.id) }, selectedMessageIds = emptySet()) }
            // On failure reload from the server and show the error
            runCatching { chatRepo.bulkMessageAction(chatId, action, ids) }
                .onFailure { e -> load(); _state.update { it.copy(error = e.message) } }
        }
    }
}
