/*
 * Sends voice, image, video and GIF messages for one chat and exposes that chat's message list as
 * observable UI state. Each send method first calls the WebSocket client synchronously. Only when
 * that call returns false does it launch a coroutine in viewModelScope that calls the repository.
 * A successful result is merged into the shared state flow; a failure is absorbed by runCatching
 * and leaves the state unchanged.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.data.ws.WebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val chatId: String,
    private val chatRepo: ChatRepository,
    private val ws: WebSocketClient,
) : ViewModel() {

    /**
     * Only this flow holds mutable state; state exposes it to the UI as a read-only StateFlow.
     */
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    // Each send tries the WebSocket first and falls back to the repository,
    // adding the returned message to the list unless it is already there.
    fun sendVoice(mediaId: String, durationMs: Int) {
        // When this returns true, nothing is added to the local list here.
        val sentOverWs = ws.sendMessage(chatId, type = "voice", mediaId = mediaId)
        if (!sentOverWs) {
            viewModelScope.launch {
                // durationMs is passed only on this fallback path, because the WebSocket call
                // above takes no duration.
                runCatching { chatRepo.sendMessage(chatId, "voice", mediaId = mediaId, durationMs = durationMs) }
                    .onSuccess { msg ->
                        _state.update { s ->
                            if (s.messages.none { it.id == msg.id })
                                // The duplicate check runs inside update, so if the lambda is
                                // retried it sees the latest list. The result stays ordered by id.
                                s.copy(messages = (s.messages + msg).sortedBy { it.id })
                            else s
                        }
                    }
            }
        }
    }

    fun sendImage(mediaId: String, width: Int? = null, height: Int? = null) {
        val sentOverWs = ws.sendMessage(chatId, type = "image", mediaId = mediaId)
        if (!sentOverWs) {
            viewModelScope.launch {
                // width and height reach only the repository, and nulls are passed through
                // unchanged.
                runCatching { chatRepo.sendMessage(chatId, "image", mediaId = mediaId, width = width, height = height) }
                    .onSuccess { msg ->
                        _state.update { s ->
                            if (s.messages.none { it.id == msg.id })
                                s.copy(messages = (s.messages + msg).sortedBy { it.id })
                            else s
                        }
                    }
            }
        }
    }

    fun sendVideo(mediaId: String) {
        val sentOverWs = ws.sendMessage(chatId, type = "video", mediaId = mediaId)
        if (!sentOverWs) {
            viewModelScope.launch {
                // A thrown exception here ends the send without any change to the UI state.
                runCatching { chatRepo.sendMessage(chatId, "video", mediaId = mediaId) }
                    .onSuccess { msg ->
                        _state.update { s ->
                            if (s.messages.none { it.id == msg.id })
                                s.copy(messages = (s.messages + msg).sortedBy { it.id })
                            else s
                        }
                    }
            }
        }
    }

    fun sendGif(mediaId: String) {
        val sentOverWs = ws.sendMessage(chatId, type = "gif", mediaId = mediaId)
        if (!sentOverWs) {
            viewModelScope.launch {
                runCatching { chatRepo.sendMessage(chatId, "gif", mediaId = mediaId) }
                    .onSuccess { msg ->
                        _state.update { s ->
                            if (s.messages.none { it.id == msg.id })
                                // The merge is the same as in the other send methods: insert once,
                                // then sort by id.
                                s.copy(messages = (s.messages + msg).sortedBy { it.id })
                            else s
                        }
                    }
            }
        }
    }

}
