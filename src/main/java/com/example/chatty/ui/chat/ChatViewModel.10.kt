/*
 * Holds the UI state of one chat in a StateFlow and changes it. removeGroupMember asks the
 * repository to remove a member, then trims the cached member list or records an error. Private
 * helpers turn raw JSON elements into typed event payloads. Every state change goes through
 * _state.update, which atomically replaces the previous ChatUiState with a copy.
 */
package com.example.chatty.ui.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.data.api.AccountStatusData
import com.example.chatty.data.api.ChatUpdatedData
import com.example.chatty.data.api.MessageDeletedData
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.MessageReactionData
import com.example.chatty.data.api.PresenceData
import com.example.chatty.data.api.TypingData
import com.example.chatty.data.repo.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class ChatViewModel(
    private val chatId: String,
    private val chatRepo: ChatRepository
) : ViewModel() {

    /**
     * Only this class writes _state; observers get the read-only view exposed as state.
     */
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * ignoreUnknownKeys lets payloads carry fields the DTOs do not declare without failing. A
     * payload missing a required field still throws, and the decoder returns null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun removeGroupMember(userId: String) {
        viewModelScope.launch {
            // runCatching turns a repository failure into a Result, so the coroutine does not
            // crash. The local member list is trimmed only after the server call succeeds.
            val res = runCatching { chatRepo.removeMember(chatId, userId) }
            if (res.isSuccess) {
                _state.update { s ->
                    val c = s.chat
                    // With no chat loaded there is nothing to trim, so the state is returned as
                    // is. filterNot drops every member with a matching userId, including
                    // duplicates.
                    if (c == null) s else s.copy(
                        chat = c.copy(members = c.members.filterNot { it.userId == userId })
                    )
                }
            }
            // On failure the exception message becomes the state's error. On success
            // exceptionOrNull is null and nothing changes.
            res.exceptionOrNull()?.let { t -> _state.update { it.copy(error = t.message) } }
        }
    }

    // Decoders return null when the payload is missing or cannot be decoded.
    private fun decodeMessage(el: JsonElement?): MessageDto? {
        // The message, deletion and reaction decoders log the raw element and the exception before
        // returning null, so bad payloads of these kinds show up in logcat.
        if (el == null) return null
        return try {
            json.decodeFromJsonElement(MessageDto.serializer(), el)
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to decode MessageDto: $el", e)
            null
        }
    }
    /**
     * This decoder and the other runCatching-based ones drop failures silently through getOrNull,
     * with no log entry.
     */
    private fun decodeTyping(el: JsonElement?): TypingData? =
        el?.let { runCatching { json.decodeFromJsonElement(TypingData.serializer(), it) }.getOrNull() }
    private fun decodePresence(el: JsonElement?): PresenceData? =
        el?.let { runCatching { json.decodeFromJsonElement(PresenceData.serializer(), it) }.getOrNull() }
    private fun decodeMessageDeleted(el: JsonElement?): MessageDeletedData? {
        if (el == null) return null
        return try {
            json.decodeFromJsonElement(MessageDeletedData.serializer(), el)
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to decode MessageDeletedData: $el", e)
            null
        }
    }
    private fun decodeMessageReaction(el: JsonElement?): MessageReactionData? {
        if (el == null) return null
        return try {
            json.decodeFromJsonElement(MessageReactionData.serializer(), el)
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to decode MessageReactionData: $el", e)
            null
        }
    }
    private fun decodeAccountStatus(el: JsonElement?): AccountStatusData? =
        el?.let { runCatching { json.decodeFromJsonElement(AccountStatusData.serializer(), it) }.getOrNull() }
    private fun decodeMessagePinned(el: JsonElement?): MessagePinnedData? =
        el?.let { runCatching { json.decodeFromJsonElement(MessagePinnedData.serializer(), it) }.getOrNull() }
    private fun decodeRead(el: JsonElement?): ReadData? =
        el?.let { runCatching { json.decodeFromJsonElement(ReadData.serializer(), it) }.getOrNull() }
    private fun decodeChatUpdated(el: JsonElement?): ChatUpdatedData? =
        el?.let { runCatching { json.decodeFromJsonElement(ChatUpdatedData.serializer(), it) }.getOrNull() }
}
