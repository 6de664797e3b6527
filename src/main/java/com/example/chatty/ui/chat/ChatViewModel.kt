/*
 * Runs one chat screen. It binds the shared WebSocket client to this chat, loads the current user
 * and messages, then keeps the message list in a StateFlow current from socket events. New
 * messages are deduplicated by id and kept sorted by createdAt. Deletions, reactions and read
 * receipts change the list in place, while edits and pins trigger a full reload. Every later
 * change of the connection to Connected reloads the chat and calls markRead.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.container
import com.example.chatty.data.api.WsEvent
import com.example.chatty.data.ws.WebSocketClient
import com.example.chatty.data.ws.WsConnectionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ChatViewModel(private val chatId: String) : ViewModel() {
    private var typingJob: Job? = null
    private val chatRepo = container.chatRepository
    private val authRepo = container.authRepository
    private val ws: WebSocketClient = container.webSocketClient
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    init {
        // Claims the shared client's activeChatId for this chat before any collection or loading
        // starts.
        ws.activeChatId = chatId
        observeConnection()
        observeWsEvents()
        load()
    }

    private val json: Json = container.json

    override fun onCleared() {
        // Cleared only if it still equals chatId, so a value set since by a view model for another
        // chat is kept.
        if (ws.activeChatId == chatId) ws.activeChatId = null
        super.onCleared()
    }
    private fun observeConnection() {
        viewModelScope.launch {
            var first = true
            ws.state.collect {
                // The first collected value is skipped, so only later transitions to Connected
                // reload; init already calls load.
                if (first) { first = false; return@collect }
                if (it == WsConnectionState.Connected) {
                    // Подгружаем пропущенное из БД/сети
                    load()
                    markRead()
                }
            }
        }
    }
    private fun observeWsEvents() {
        viewModelScope.launch {
            ws.events.collect { event ->
                when (event) {
                    is WsEvent.MessageEvent -> {
                        val m = event.message
                        if (m.chatId == chatId) {
                            // A message already in the list, for example one returned by load and
                            // also delivered over the socket, is ignored.
                            val exists = _state.value.messages.any { it.id == m.id }
                            if (!exists) {
                                // Appending and then sorting by createdAt keeps the list in time
                                // order even when events arrive out of order.
                                _state.update { it.copy(messages = (it.messages + m).sortedBy { msg -> msg.createdAt }) }

                                // Messages from the peer are marked read right away
                                if (m.senderId != _state.value.currentUser?.id) {
                                    markRead()
                                }
                            }
                        }
                    }
                    is WsEvent.Deleted -> {

                        _state.update { s ->

                            s.copy(messages = s.messages.filterNot { it.id == event.messageId })

                        }

                    }
                    is WsEvent.ReactionUpdate -> {

                        _state.update { s ->

                            s.copy(messages = s.messages.map {

                                if (it.id == event.messageId) it.copy(reactions = event.reactions) else it

                            })

                        }

                    }
                    is WsEvent.ReadReceipt -> {
                        // Receipts for this user's own reads are ignored; only another reader
                        // upgrades statuses.
                        if (event.readerId != container.appPrefs.getUserId()) {
                            _state.update { s ->
                                if (event.lastReadMessageId != null) {
                                    // If the last read message is not in the loaded list, readTime
                                    // is null and no status changes.
                                    val readTime = s.messages.firstOrNull { it.id == event.lastReadMessageId }?.createdAt
                                    s.copy(
                                        messages = s.messages.map { msg ->
                                            if (readTime != null && msg.createdAt <= readTime) {
                                                // Example: readTime 10:05. A 10:03 message with
                                                // status 2 becomes 3, a 10:07 one stays 2, and one
                                                // below 2 is left unchanged.
                                                if (msg.status >= 2) msg.copy(status = 3) else msg
                                            } else msg
                                        }
                                    )
                                } else s
                            }
                        }
                    }
                    is WsEvent.TypingEvent -> {
                        val myId = container.appPrefs.getUserId()
                        if (event.chatId == chatId && event.userId != myId) {
                            _state.update { it.copy(peerTyping = true) }
                            // Each typing event cancels the pending reset and starts a new one, so
                            // the flag stays on until 3 seconds pass with no further event.
                            typingJob?.cancel()
                            typingJob = launch {
                                delay(3000)
                                _state.update { it.copy(peerTyping = false) }
                            }
                        }
                    }
                    is WsEvent.MessageEdited, is WsEvent.Pinned -> {
                        // Edits and pins are applied by reloading the whole list rather than
                        // patching it.
                        load()
                    }
                    else -> {}
                }
            }
        }
    }
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val me = authRepo.me()
                ws.currentUserId = me.id

                val msgs = chatRepo.listMessages(chatId)


                val lastReadTime = container.appPrefs.getLastReadTime(chatId)
                // First message from someone else that is newer than the stored read time
                val firstUnreadId = if (lastReadTime != null) {
                    // Example: lastReadTime 10:00, with messages mine at 10:01, peer at 10:02 and
                    // peer at 10:03, gives the 10:02 message's id. With no stored time,
                    // firstUnreadId is null.
                    msgs.firstOrNull { it.senderId != me.id && it.createdAt > lastReadTime }?.id
                } else null
                _state.update { it.copy(currentUser = me, messages = msgs, firstUnreadId = firstUnreadId) }



                if (msgs.isNotEmpty()) {
                    // Runs after firstUnreadId is computed, so that value reflects the time stored
                    // before this load.
                    container.appPrefs.setLastReadTime(chatId, msgs.last().createdAt)
                }

                com.example.chatty.data.ws.NotificationHelper.cancelNotification(
                    com.example.chatty.ChattyApp.instance,
                    chatId
                )
            } catch (e: Throwable) {
                // On failure, error holds the exception message, and the chat lookup below still
                // runs.
                _state.update { it.copy(loading = false, error = e.message) }
            }

        // Errors from listChats are swallowed. activeChat is found by scanning the whole chat
        // list, and loading is cleared here on success.
        runCatching {
            val chats = chatRepo.listChats()
            val chat = chats.firstOrNull { it.id == chatId }
            _state.update { it.copy(loading = false, activeChat = chat) }
        }
            // Runs after every load attempt, whether the steps above succeeded or failed.
            markRead()
        }
    }
    fun loadMore(before: String) {
        viewModelScope.launch {
            runCatching { chatRepo.listMessages(chatId, before = before) }
                .onSuccess { older ->
                    if (older.isNotEmpty()) {
                        _state.update {
                            // The older page goes first, so distinctBy keeps its copy of any
                            // duplicate id. The result is then re-sorted by createdAt, and a
                            // failed request leaves the state unchanged.
                            val merged = (older + it.messages).distinctBy { m -> m.id }
                                .sortedBy { m -> m.createdAt }
                            it.copy(messages = merged)
                        }
                    }
                }
        }
    }

}
