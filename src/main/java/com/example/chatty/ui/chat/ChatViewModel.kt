/*
 * Runs one chat screen. It binds the shared WebSocket client to this chat, loads the current user
 * and messages, then keeps the message list in a StateFlow current from socket events. New
 * messages are deduplicated by id and kept sorted by createdAt. Deletions, edits, reactions, pins
 * and read receipts change the list in place (ChatWsEventCollector). Every later change of the
 * connection to CONNECTED reloads the chat, which also calls markRead.
 *
 * User actions (drafts, replies, sends of every message kind, edits, pins, stars, reactions,
 * deletes, selection, bulk actions, polls, events, checklists and group administration) change the
 * single _state through immutable copy() updates. Every send first offers the message to the
 * WebSocket client and falls back to the repository only when that call returns false.
 */
package com.example.chatty.ui.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.container
import com.example.chatty.data.api.AccountStatusData
import com.example.chatty.data.api.ChatDto
import com.example.chatty.data.api.ChatUpdatedData
import com.example.chatty.data.api.ChecklistItemPayload
import com.example.chatty.data.api.ChecklistPayload
import com.example.chatty.data.api.EventPayload
import com.example.chatty.data.api.MessageDeletedData
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.MessageReactionData
import com.example.chatty.data.api.PollOptionPayload
import com.example.chatty.data.api.PollPayload
import com.example.chatty.data.api.PresenceData
import com.example.chatty.data.api.ReactionDto
import com.example.chatty.data.api.TypingData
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
import kotlinx.serialization.json.JsonElement

class ChatViewModel(internal val chatId: String) : ViewModel() {
    internal val chatRepo = container.chatRepository
    private val authRepo = container.authRepository
    private val ws: WebSocketClient = container.webSocketClient

    /**
     * All writes go through update, so changes made from concurrent coroutines are applied against
     * the latest state. The UI gets the read-only view state.
     */
    internal val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * ignoreUnknownKeys lets payloads carry fields the DTOs do not declare without failing. A
     * payload missing a required field still throws, and the decoder returns null.
     */
    private val json: Json = container.json

    /**
     * Pending "stop typing" timer; each keystroke cancels and replaces it, so only the latest one
     * can fire.
     */
    private var typingJob: Job? = null

    init {
        // Claims the shared client's activeChatId for this chat before any collection or loading
        // starts.
        ws.activeChatId = chatId
        observeConnection()
        observeWsEvents()
        restoreDraft()
        load()
    }

    override fun onCleared() {
        // Cleared only if it still equals chatId, so a value set since by a view model for another
        // chat is kept.
        if (ws.activeChatId == chatId) ws.activeChatId = null
        super.onCleared()
    }

    /**
     * Copies each websocket connection state into the state and reloads the chat when the
     * connection comes back. The isFirst flag skips that reload for the very first state emitted;
     * init already calls load.
     */
    private fun observeConnection() {
        viewModelScope.launch {
            var isFirst = true
            ws.state.collect { st ->
                // Read before the update below, otherwise prev would already equal st.
                val prev = _state.value.connectionState
                _state.update { x -> x.copy(connectionState = st) }

                // For example, DISCONNECTED then CONNECTED calls load, while a repeated CONNECTED
                // does not.
                if (!isFirst && st == WsConnectionState.CONNECTED && prev != WsConnectionState.CONNECTED)
                    load()

                isFirst = false
            }
        }
    }

    private fun observeWsEvents() {
        viewModelScope.launch { ws.events.collect(ChatWsEventCollector(this@ChatViewModel, this)) }
    }

    /** Puts the draft stored for this chat back into the input, unless typing has already begun. */
    private fun restoreDraft() {
        viewModelScope.launch {
            val saved = container.appPrefs.getDraft(chatId) ?: return@launch
            _state.update { if (it.draftText.isEmpty()) it.copy(draftText = saved) else it }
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
                _state.update { it.copy(me = me, messages = msgs, firstNewMessageId = firstUnreadId) }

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
                _state.update { it.copy(error = e.message) }
            }

            // Errors from listChats are swallowed. The chat is found by scanning the whole chat
            // list; loading is cleared whether or not that succeeded.
            runCatching {
                val chats = chatRepo.listChats()
                val chat = chats.firstOrNull { it.id == chatId }
                _state.update { it.copy(chat = chat) }
            }
            _state.update { it.copy(loading = false) }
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

    /**
     * Adds a message returned by the repository unless one with the same id is already present
     * (for example the socket's copy), keeping the list sorted by createdAt. The duplicate check
     * runs inside update, so if the lambda is retried it sees the latest list.
     */
    internal fun addMessage(msg: MessageDto) {
        _state.update { st ->
            if (st.messages.any { it.id == msg.id }) st
            else st.copy(messages = (st.messages + msg).sortedBy { it.createdAt })
        }
    }

    /** Replaces the local entry with the same id as [updated]; if none matches, the list stays. */
    private fun replaceMessage(updated: MessageDto) {
        _state.update { s -> s.copy(messages = s.messages.map { if (it.id == updated.id) updated else it }) }
    }

    fun updateDraft(text: String) {
        _state.update { it.copy(draftText = text) }
        viewModelScope.launch { container.appPrefs.setDraft(chatId, text) }
        if (text.isNotBlank()) {
            ws.sendTyping(chatId, true)
            typingJob?.cancel()
            // Stop the typing indicator once there has been no input for a while
            typingJob = viewModelScope.launch {
                // Typing at t=0 ms and t=1000 ms sends false at t=3500 ms, because the first timer
                // was cancelled.
                delay(2500)
                ws.sendTyping(chatId, false)
            }
        } else {
            typingJob?.cancel()
            ws.sendTyping(chatId, false)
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
        ws.sendTyping(chatId, false)
        // Try WebSocket first; fall back to the repository if it wasn't sent
        val sent = ws.sendMessage(chatId, type = "text", text = text, replyToId = replyId)
        viewModelScope.launch { sendText(sent, text, replyId) }
    }

    /**
     * Sends text through the repository unless the websocket already carried it, then merges the
     * server's returned message into chat state.
     */
    internal suspend fun sendText(sentOverWs: Boolean, text: String, replyId: String?) {
        if (!sentOverWs) {
            runCatching { chatRepo.sendTextMessage(chatId, text, replyId) }
                .onSuccess { msg -> addMessage(msg) }
                .onFailure { err -> Log.e("ChatVM", "Failed sending text message", err) }
        }
    }

    fun togglePinMessage(messageId: String) {
        viewModelScope.launch {
            runCatching { chatRepo.togglePinMessage(chatId, messageId) }
                .onSuccess { data ->
                    val pinnedId = data["pinned_message_id"]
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

    /**
     * Offers a message to the socket and, when the socket refuses it, sends it through the
     * repository and merges the result. A failure is absorbed by runCatching and leaves the state
     * unchanged. The socket frame carries no duration, width or height; those reach only the
     * repository.
     */
    private fun sendOrFallback(
        type: String, text: String? = null, mediaId: String? = null,
        durationMs: Int? = null, width: Int? = null, height: Int? = null,
    ) {
        val sentOverWs = ws.sendMessage(chatId, type, text = text, mediaId = mediaId)
        if (!sentOverWs) {
            viewModelScope.launch {
                runCatching { chatRepo.sendMessage(chatId, type, text, mediaId, durationMs = durationMs, width = width, height = height) }
                    .onSuccess { msg -> addMessage(msg) }
            }
        }
    }

    fun sendVoice(mediaId: String, durationMs: Int) = sendOrFallback("voice", mediaId = mediaId, durationMs = durationMs)

    fun sendImage(mediaId: String, width: Int? = null, height: Int? = null) =
        sendOrFallback("image", mediaId = mediaId, width = width, height = height)

    fun sendVideo(mediaId: String) = sendOrFallback("video", mediaId = mediaId)

    fun sendGif(mediaId: String) = sendOrFallback("gif", mediaId = mediaId)

    fun sendSticker(mediaId: String) = sendOrFallback("sticker", mediaId = mediaId)

    fun editMessage(messageId: String, newText: String) {
        // Trimming happens before the blank check, so "   " is rejected and " hi " is sent as
        // "hi".
        val text = newText.trim()
        if (text.isBlank()) return
        viewModelScope.launch {
            // The returned message replaces the local entry with the same id.
            runCatching { chatRepo.editMessage(chatId, messageId, text) }
                .onSuccess { updated -> replaceMessage(updated) }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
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
        sendOrFallback(messageType, text = fileName, mediaId = mediaId)
    }

    fun sendLocation(coords: String, title: String) {
        // Coordinates and title are joined with a pipe, so "1.5,2.5" and "Home" give
        // "1.5,2.5|Home".
        sendOrFallback("location", text = "$coords|$title")
    }

    fun sendContactCard(name: String, specialId: String) {
        // For example, name Ann and id 42 produce the payload Ann|42.
        sendOrFallback("contact", text = "$name|$specialId")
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

    fun bulkStar() {
        // The selection is copied before launching, so ids picked during the request are not sent,
        // yet success still clears the whole selection.
        val ids = _state.value.selectedMessageIds.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            runCatching { chatRepo.bulkMessageAction(chatId, "star", ids) }
                .onSuccess { _state.update { it.copy(messages = it.messages.map { m -> if (m.id in ids) m.copy(isStarred = true) else m }, selectedMessageIds = emptySet()) } }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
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
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun toggleReaction(messageId: String, emoji: String) {
        // Does nothing when there is no current user.
        val me = _state.value.me ?: return
        val myId = me.id
        val username = me.username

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
                            msg.reactions + ReactionDto(emoji, myId, username)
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
            if (ct.isBlank() || a.isBlank()) null else ChecklistItemPayload(text = ct, assigneeId = a)
        }
        // Checked after filtering, so a checklist whose items were all dropped sends nothing.
        if (cleanTitle.isBlank() || cleanItems.isEmpty()) return
        val payload = json.encodeToString(
            ChecklistPayload.serializer(),
            ChecklistPayload(title = cleanTitle, items = cleanItems),
        )
        sendStructuredMessage("checklist", payload)
    }

    /** Send a structured message (poll/event/checklist) over the socket, falling back to the repository. */
    private fun sendStructuredMessage(type: String, payload: String) {
        val sentOverWs = ws.sendMessage(chatId, type, payload)
        // State is touched only on the repository path; a successful socket send adds nothing
        // here.
        if (!sentOverWs) {
            viewModelScope.launch {
                runCatching { chatRepo.sendMessage(chatId, type, payload) }
                    .onSuccess { msg -> addMessage(msg) }
                    .onFailure { e -> _state.update { it.copy(error = e.message) } }
            }
        }
    }

    /**
     * Runs a repository call that returns an updated message (poll vote, RSVP, checklist change)
     * and puts the result in place of the local copy; a failure sets error and leaves the other
     * fields as they were.
     */
    private fun updateMessage(call: suspend () -> MessageDto) {
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess { updated -> replaceMessage(updated) }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    /** Vote on a poll. */
    fun votePoll(messageId: String, optionIds: List<String>) =
        updateMessage { chatRepo.votePoll(chatId, messageId, optionIds) }

    /** RSVP to an event. */
    fun rsvpEvent(messageId: String, status: String) =
        updateMessage { chatRepo.rsvpEvent(chatId, messageId, status) }

    fun toggleChecklistItem(messageId: String, itemId: String) =
        updateMessage { chatRepo.toggleChecklistItem(chatId, messageId, itemId) }

    fun addChecklistItem(messageId: String, assigneeId: String, text: String) {
        val clean = text.trim()
        // Text is trimmed first, so " milk " is sent as "milk" and "   " returns without calling
        // the repository.
        if (clean.isBlank() || assigneeId.isBlank()) return
        updateMessage { chatRepo.addChecklistItem(chatId, messageId, assigneeId, clean) }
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

    fun clearChat(onSuccess: () -> Unit) {
        viewModelScope.launch {
            runCatching { chatRepo.clearChat(chatId) }
                .onSuccess {
                    // Messages and the pinned message are cleared locally before onSuccess runs,
                    // so the caller already sees an empty chat.
                    _state.update {
                        it.copy(messages = emptyList(), chat = it.chat?.copy(pinnedMessageId = null))
                    }
                    onSuccess()
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun leaveGroup(onLeft: () -> Unit = {}) {
        // If the current user is not known yet, this returns without launching, and neither onLeft
        // nor an error is reported.
        val meId = _state.value.me?.id ?: return
        viewModelScope.launch {
            runCatching { chatRepo.removeMember(chatId, meId) }
                .onSuccess { onLeft() }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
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
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun addGroupMember(userId: String) {
        viewModelScope.launch {
            runCatching { chatRepo.addMember(chatId, userId) }
                // Refresh to show new member
                .onSuccess { ChatsReloader(this@ChatViewModel)() }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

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
    internal fun decodeMessage(el: JsonElement?): MessageDto? {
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
    internal fun decodeTyping(el: JsonElement?): TypingData? =
        el?.let { runCatching { json.decodeFromJsonElement(TypingData.serializer(), it) }.getOrNull() }
    internal fun decodePresence(el: JsonElement?): PresenceData? =
        el?.let { runCatching { json.decodeFromJsonElement(PresenceData.serializer(), it) }.getOrNull() }
    internal fun decodeMessageDeleted(el: JsonElement?): MessageDeletedData? {
        if (el == null) return null
        return try {
            json.decodeFromJsonElement(MessageDeletedData.serializer(), el)
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to decode MessageDeletedData: $el", e)
            null
        }
    }
    internal fun decodeMessageReaction(el: JsonElement?): MessageReactionData? {
        if (el == null) return null
        return try {
            json.decodeFromJsonElement(MessageReactionData.serializer(), el)
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to decode MessageReactionData: $el", e)
            null
        }
    }
    internal fun decodeAccountStatus(el: JsonElement?): AccountStatusData? =
        el?.let { runCatching { json.decodeFromJsonElement(AccountStatusData.serializer(), it) }.getOrNull() }
    internal fun decodeMessagePinned(el: JsonElement?): MessagePinnedData? =
        el?.let { runCatching { json.decodeFromJsonElement(MessagePinnedData.serializer(), it) }.getOrNull() }
    internal fun decodeRead(el: JsonElement?): ReadData? =
        el?.let { runCatching { json.decodeFromJsonElement(ReadData.serializer(), it) }.getOrNull() }
    internal fun decodeChatUpdated(el: JsonElement?): ChatUpdatedData? =
        el?.let { runCatching { json.decodeFromJsonElement(ChatUpdatedData.serializer(), it) }.getOrNull() }
}
