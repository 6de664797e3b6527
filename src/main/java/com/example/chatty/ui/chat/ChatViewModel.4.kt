package com.example.chatty.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.data.ws.WebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the UI state of one chat, identified by chatId. Every send first offers the message to the
 * WebSocket client and falls back to the repository only when that call returns false.
 */
class ChatViewModel(
    private val chatId: String,
    private val chatRepo: ChatRepository,
    private val ws: WebSocketClient
) : ViewModel() {

    /**
     * All writes go through update, so changes made from concurrent coroutines are applied against
     * the latest state.
     */
    private val _state = MutableStateFlow(ChatUiState())
    /**
     * The UI gets a read-only view of the private state.
     */
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    fun sendSticker(mediaId: String) {
        // When the WebSocket send returns true, nothing is added to local state here.
        val sentViaWs = ws.sendMessage(chatId, "sticker", mediaId = mediaId)
        if (!sentViaWs) {
            viewModelScope.launch {
                runCatching {
                    // On success, the returned message is appended only if no message with the
                    // same id exists, and the list is then re-sorted by its id string.
                    chatRepo.sendMessage(chatId, "sticker", mediaId = mediaId)
                }.onSuccess { sent ->
                    _state.update { s ->
                        if (s.messages.any { it.id == sent.id }) s else s.copy(messages = (s.messages + sent).sortedBy { it.id })
                    }
                }
            }
        }
    }

    fun editMessage(messageId: String, newText: String) {
        // Trimming happens before the blank check, so "   " is rejected and " hi " is sent as
        // "hi".
        val text = newText.trim()
        if (text.isBlank()) return
        viewModelScope.launch {
            runCatching {
                // The returned message replaces the local entry with the same id. If no entry
                // matches, the list stays the same.
                chatRepo.editMessage(chatId, messageId, text)
            }.onSuccess { updated ->
                // Replace the edited message in the local list
                _state.update { s ->
                    s.copy(messages = s.messages.map { msg ->
                        if (msg.id == updated.id) updated else msg
                    })
                }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun sendDocument(mediaId: String, fileName: String? = null) {
        // A null fileName becomes "", which matches no extension and yields "document". The
        // original null is still passed as text.
        val name = fileName ?: ""
        // Lowercasing makes the extension check case-insensitive, so "Photo.JPG" maps to "image".
        val lower = name.lowercase()
        val messageType = when {
            lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                    || lower.endsWith(".webp") || lower.endsWith(".gif") -> "image"
            // For example, "clip.webm" maps to "video", while "archive.zip" falls through to
            // "document".
            lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".webm")
                    || lower.endsWith(".mkv") || lower.endsWith(".3gp") -> "video"
            else -> "document"
        }
        val sentViaWs = ws.sendMessage(chatId, messageType, text = fileName, mediaId = mediaId)
        if (!sentViaWs) {
            viewModelScope.launch {
                runCatching {
                    chatRepo.sendMessage(chatId, messageType, text = fileName, mediaId = mediaId)
                }.onSuccess { sent ->
                    _state.update { s ->
                        if (s.messages.any { it.id == sent.id }) s else s.copy(messages = (s.messages + sent).sortedBy { it.id })
                    }
                }
            }
        }
    }

    fun sendLocation(coords: String, title: String) {
        // Coordinates and title are joined with a pipe, so "1.5,2.5" and "Home" give
        // "1.5,2.5|Home".
        val locationData = "$coords|$title"
        // Try WebSocket first
        val sentViaWs = ws.sendMessage(chatId, "location", text = locationData)
        if (!sentViaWs) {
            viewModelScope.launch {
                runCatching {
                    // Uses the same fallback and id-based merge as the other send methods.
                    chatRepo.sendMessage(chatId, "location", text = locationData)
                }.onSuccess { sent ->
                    _state.update { s ->
                        if (s.messages.any { it.id == sent.id }) s else s.copy(messages = (s.messages + sent).sortedBy { it.id })
                    }
                }
            }
        }
    }
}
