/*
 * Backs a single chat screen. It keeps UI state in one MutableStateFlow and turns user actions
 * (starring, forwarding, reactions, read receipts, polls) into repository calls and websocket
 * sends, each launched in viewModelScope. Bulk actions work on the current message selection, and
 * a failure stores the exception message as errorMessage.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.data.api.PollOptionPayload
import com.example.chatty.data.api.PollPayload
import com.example.chatty.data.api.ReactionDto
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.data.ws.WebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ChatViewModel(
    private val chatId: String,
    private val ws: WebSocketClient,
    private val chatRepo: ChatRepository,
    private val json: Json
) : ViewModel() {

    /**
     * Every change goes through update so that writes from concurrent coroutines replace the state
     * atomically instead of overwriting each other.
     */
    private val _state = MutableStateFlow(ChatUiState())

    fun bulkStar() {
        // The selection is copied before launching, so ids picked during the request are not sent,
        // yet success still clears the whole selection.
        val ids = _state.value.selectedMessageIds.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            runCatching { chatRepo.bulkMessageAction(chatId, "star", ids) }
                .onSuccess { _state.update { it.copy(messages = it.messages.map { m -> if (m.id in ids) m.copy(isStarred = true) else m }, selectedMessageIds = emptySet()) } }
                .onFailure { e -> _state.update { it.copy(errorMessage = e.message) } }
        }
    }

    fun bulkForward(targetChatIds: List<String>, onDone: () -> Unit = {}) {
        val ids = _state.value.selectedMessageIds.toList()
        // Returns without any call when nothing is selected or no target chat is given. onDone
        // runs only on success.
        if (ids.isEmpty() || targetChatIds.isEmpty()) return
        viewModelScope.launch {
            runCatching { chatRepo.bulkMessageAction(chatId, "forward", ids, targetChatIds) }
                .onSuccess { _state.update { it.copy(selectedMessageIds = emptySet()) }; onDone() }
                .onFailure { e -> _state.update { it.copy(errorMessage = e.message) } }
        }
    }

    fun toggleReaction(messageId: String, emoji: String) {
        // Does nothing when there is no current user or that user has no id.
        val me = _state.value.me ?: return
        val myId = me.id ?: return
        val displayName = _state.value.me?.username

        viewModelScope.launch {
            // Optimistic local update
            _state.update { s ->
                s.copy(
                    messages = s.messages.map { msg ->
                        if (msg.id != messageId) return@map msg
                        // This toggles the reaction: a matching userId and emoji pair is removed,
                        // otherwise one is appended. For example, [A:x] toggled by user B with x
                        // becomes [A:x, B:x].
                        val existing = msg.reactions.find { it.userId == myId && it.emoji == emoji }
                        val newReactions = if (existing != null) {
                            msg.reactions.filter { !(it.userId == myId && it.emoji == emoji) }
                        } else {
                            msg.reactions + ReactionDto(emoji, myId, displayName)
                        }
                        msg.copy(reactions = newReactions)
                    }
                )
            }
            // After the websocket send, a successful REST response replaces the local list. On
            // failure the local change stays and no error is set.
            ws.sendReaction(chatId, messageId, emoji)
            runCatching { chatRepo.toggleReaction(chatId, messageId, emoji) }
                .onSuccess { reactions ->
                    _state.update { s ->
                        s.copy(messages = s.messages.map { msg ->
                            if (msg.id == messageId) msg.copy(reactions = reactions) else msg
                        })
                    }
                }
        }
    }

    fun markRead() {
        ws.sendRead(chatId)
    }

    fun sendPoll(question: String, options: List<String>, allowMultiple: Boolean) {
        val q = question.trim()
        // Options [" a ", "", "b"] become ["a", "b"]. A blank question or an empty option list
        // sends nothing.
        val cleanOptions = options.map { it.trim() }.filter { it.isNotBlank() }
        if (q.isBlank() || cleanOptions.isEmpty()) return
        val poll = PollPayload(q, allowMultiple, cleanOptions.map { PollOptionPayload(text = it) })
        sendStructuredMessage("poll", json.encodeToString(PollPayload.serializer(), poll))
    }
}
