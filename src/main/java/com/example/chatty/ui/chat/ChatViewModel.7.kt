/*
 * Backs a chat screen. It turns form input into JSON event or checklist payloads and sends them,
 * and submits poll votes and RSVPs, folding the server's results into one StateFlow of UI state.
 * Structured sends try the socket first and call the repository only when the socket reports
 * failure. Errors from repository calls land in the state's error field. All calls use the chat id
 * read once at construction.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.data.api.ChecklistItemPayload
import com.example.chatty.data.api.ChecklistPayload
import com.example.chatty.data.api.EventPayload
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.data.ws.WebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ChatViewModel(
    savedStateHandle: SavedStateHandle,
    private val chatRepo: ChatRepository,
    private val ws: WebSocketClient,
) : ViewModel() {
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * Throws IllegalStateException when "chatId" is absent, so the screen must be opened with that
     * argument.
     */
    private val chatId: String = checkNotNull(savedStateHandle["chatId"])

    private val json: Json = Json

    fun sendEvent(title: String, startsAt: String, location: String, description: String) {
        val cleanTitle = title.trim()
        // Only the title is required; blank description, time or location are still sent, trimmed.
        if (cleanTitle.isBlank()) return
        val payload = json.encodeToString(
            EventPayload.serializer(),
            EventPayload(title = cleanTitle, description = description.trim(), startsAt = startsAt.trim(), location = location.trim()),
        )
        sendStructuredMessage("event", payload)
    }

    fun sendChecklist(title: String, items: List<Pair<String, String>>) {
        val cleanTitle = title.trim()
        // Items with a blank text or blank assignee are dropped, and the assignee is not trimmed;
        // e.g. [(" Milk ", "ann"), ("", "bob")] keeps only ("Milk", "ann").
        val cleanItems = items.mapNotNull { (t, a) ->
            val ct = t.trim()
            if (ct.isBlank() || a.isBlank()) null else ChecklistItemPayload(text = ct, assignedTo = a)
        }
        // Checked after filtering, so a checklist whose items were all dropped sends nothing.
        if (cleanTitle.isBlank() || cleanItems.isEmpty()) return
        val payload = json.encodeToString(
            ChecklistPayload.serializer(),
            ChecklistPayload(title = cleanTitle, items = cleanItems),
        )
        sendStructuredMessage("checklist", payload)
    }

    /** Send a structured message (event/checklist) over the socket, falling back to the repository. */
    private fun sendStructuredMessage(type: String, payload: String) {
        val sentOverWs = ws.sendMessage(chatId, type, payload)
        // State is touched only on the repository path; a successful socket send adds nothing
        // here.
        if (!sentOverWs) {
            viewModelScope.launch {
                runCatching { chatRepo.sendMessage(chatId, type, payload) }
                    .onSuccess { msg ->
                        _state.update { st ->
                            if (st.messages.any { it.id == msg.id }) st
                            else st.copy(messages = (st.messages + msg).sortedBy { it.createdAt })
                        }
                    }
                    .onFailure { e -> _state.update { it.copy(error = e.message) } }
            }
        }
    }

    /** Vote on a poll. */
    fun votePoll(messageId: String, optionIds: List<String>) {
        viewModelScope.launch {
            runCatching { chatRepo.votePoll(chatId, messageId, optionIds) }
                .onSuccess { updated ->
                    _state.update { st ->
                        st.copy(messages = st.messages.map { if (it.id == updated.id) updated else it })
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    /** RSVP to an event. */
    fun rsvpEvent(messageId: String, status: String) {
        viewModelScope.launch {
            // Same id-based replacement as votePoll, so an unknown id leaves the list unchanged.
            runCatching { chatRepo.rsvpEvent(chatId, messageId, status) }
                .onSuccess { updated ->
                    _state.update { st ->
                        st.copy(messages = st.messages.map { if (it.id == updated.id) updated else it })
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

}
