/*
 * Keeps one chat screen's UI state in a single MutableStateFlow that each action changes through
 * immutable copy() updates. Drafts are saved per chat through appPrefs, and the typing indicator
 * is sent over wsClient with a debounce timer. Sending tries the socket first and falls back to
 * the repository. Pin and star calls go to the repository, and their result or error message is
 * merged back into the state.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.container
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.data.ws.WebSocketClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val chatId: String,
    private val chatRepo: ChatRepository,
    private val wsClient: WebSocketClient
) : ViewModel() {

    /**
     * Pending "stop typing" timer; each keystroke cancels and replaces it, so only the latest one
     * can fire.
     */
    private var typingJob: Job? = null

    private val _state = MutableStateFlow(ChatUiState(isLoading = true))

    fun updateDraft(text: String) {
        _state.update { it.copy(draftText = text) }
        viewModelScope.launch { container.appPrefs.setDraft(chatId, text) }
        if (text.isNotBlank()) {
            wsClient.sendTyping(chatId, true)
            typingJob?.cancel()
            // Stop the typing indicator once there has been no input for a while
            typingJob = viewModelScope.launch {
                // Typing at t=0 ms and t=1000 ms sends false at t=3500 ms, because the first timer
                // was cancelled.
                delay(2500)
                wsClient.sendTyping(chatId, false)
            }
        } else {
            typingJob?.cancel()
            wsClient.sendTyping(chatId, false)
        }
    }

    fun startReply(message: MessageDto) { _state.update { it.copy(replyingTo = message) } }
    fun cancelReply() { _state.update { it.copy(replyingTo = null) } }

    fun sendText() {
        // A whitespace-only draft returns here and is left in place rather than cleared.
        val text = _state.value.draftText.trim()
        if (text.isBlank()) return
        // Read before the update below sets replyingTo to null.
        val replyId = _state.value.replyingTo?.id
        // The draft and reply are cleared before sending, so the input resets even if delivery
        // fails.
        _state.update { it.copy(draftText = "", replyingTo = null) }
        viewModelScope.launch { container.appPrefs.setDraft(chatId, null) }
        typingJob?.cancel()
        wsClient.sendTyping(chatId, false)
        // Try WebSocket first; fall back to the repository if it wasn't sent
        val sent = wsClient.sendMessage(chatId, content = text, type = "text", replyTo = replyId)
        viewModelScope.launch {
            if (!sent) {
                runCatching { chatRepo.sendMessage(chatId, type = "text", content = text, replyTo = replyId) }
            }
        }
    }

    fun togglePinMessage(messageId: String) {
        viewModelScope.launch {
            runCatching { chatRepo.togglePinMessage(chatId, messageId) }
                .onSuccess { data ->
                    val pinnedId = data["pinned_message_id"] as String?
                    _state.update { it.copy(chat = it.chat?.copy(pinnedMessageId = pinnedId)) }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun toggleStarMessage(messageId: String) {
        viewModelScope.launch {
            runCatching { chatRepo.toggleStarMessage(chatId, messageId) }
                .onSuccess { data ->
                    val starred = data["status"] == "starred"
                    _state.update { s ->
                        s.copy(messages = s.messages.map { if (it.id == messageId) it.copy(isStarred = starred) else it })
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

}
