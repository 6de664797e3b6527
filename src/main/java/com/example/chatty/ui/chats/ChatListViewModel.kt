/*
 * Holds the chat list screen's state in one StateFlow and keeps it current from three sources:
 * user actions, WebSocket connection changes and WebSocket events. Every server change, such as
 * pin, archive, unread or lock, follows the same path: call the repository, then reload the full
 * chat list through refresh, or store the error message on failure. Search, calls and
 * friend-adding write their own loading flags and result lists into the same state. Each state
 * write goes through update with copy, so the methods can change different fields without losing
 * each other's changes.
 */
package com.example.chatty.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatty.ChattyApp
import com.example.chatty.container
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.ws.WsConnectionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatListViewModel : ViewModel() {
    private val chatRepo = container.chatRepository
    private val authRepo = container.authRepository
    private val ws = container.webSocketClient
    private val prefs = container.appPrefs

    /**
     * The single mutable source of UI state; the UI only sees the read-only view below.
     */
    private val _state = MutableStateFlow(ChatListUiState())
    val state = _state.asStateFlow()

    /** The search for the current query; a newer query, or opening or closing search, cancels it. */
    private var searchJob: Job? = null

    /**
     * Both collectors start before the first refresh, so a connection change or event arriving
     * during the initial load can trigger a further reload.
     */
    init {
        observeConnection()
        observeWsEvents()
        refresh()
    }

    private fun observeConnection() {
        viewModelScope.launch {
            // The first value a state flow delivers is its current state, not a change, so it must
            // not count as a reconnect.
            var firstCollection = true
            ws.state.collect { st ->
                val oldState = _state.value.connectionState
                _state.update { it.copy(connectionState = st) }
                // Reload after a reconnect, but not on the initial emission
                if (!firstCollection && st == WsConnectionState.CONNECTED && oldState != WsConnectionState.CONNECTED) {
                    refresh()
                }
                // For example, DISCONNECTED then CONNECTED refreshes once, while a repeated
                // CONNECTED does nothing because the old state already matched.
                firstCollection = false
            }
        }
    }

    private fun observeWsEvents() {
        viewModelScope.launch {
            // Events that arrive while the app is in the background are dropped entirely, so no
            // reload follows them when the app returns.
            ws.events.collect { evt ->
                if (!ChattyApp.instance.isAppInForeground) return@collect
                if (evt.type == "account_status") refresh()
                // Only refresh chat list on events that affect it
                if (evt.type == "message" || evt.type == "chat_created" || evt.type == "chat_updated"
                    || evt.type == "member_joined" || evt.type == "member_left" || evt.type == "message_deleted") {
                    refresh()
                }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The old error is cleared up front, so a successful reload removes any earlier
            // message.
            _state.update { it.copy(loading = true, error = null) }
            runCatching { chatRepo.listChats() }
                .onSuccess { chats ->
                    _state.update { it.copy(chats = chats, loading = false) }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = e.message) }
                }
            // Runs after the chat load whether or not that load failed; a failure here is ignored
            // and the previous me value stays.
            runCatching {
                authRepo.me()
            }.onSuccess { me ->
                _state.update { it.copy(me = me) }
            }
        }
    }

    fun togglePinChat(chatId: String) {
        viewModelScope.launch {
            runCatching {
                chatRepo.togglePinChat(chatId)
            }.onSuccess {
                // The toggle result is not applied locally; the reloaded list is the only source
                // of the new pin state, as in the other toggles.
                refresh()
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun toggleArchiveChat(chatId: String) {
        viewModelScope.launch {
            runCatching {
                chatRepo.toggleArchiveChat(chatId)
            }.onSuccess {
                refresh()
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun toggleUnreadChat(chatId: String) {
        viewModelScope.launch {
            runCatching {
                chatRepo.toggleUnreadChat(chatId)
            }.onSuccess {
                refresh()
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun setShowArchived(show: Boolean) {
        // showArchived and selectedFilter are always set together here and in selectFilter, so
        // the two never disagree.
        _state.update { it.copy(showArchived = show, selectedFilter = if (show) ChatFilter.ARCHIVED else ChatFilter.ALL) }
    }

    fun selectTab(tab: Int) {
        _state.update { it.copy(selectedTab = tab) }
        // Calls are fetched again on every selection of tab 1, not cached.
        if (tab == 1) loadCalls()
    }

    fun selectFilter(filter: ChatFilter) {
        _state.update { it.copy(selectedFilter = filter, showArchived = filter == ChatFilter.ARCHIVED) }
    }

    fun setLockedUnlocked(unlocked: Boolean) {
        _state.update { it.copy(lockedUnlocked = unlocked) }
    }

    fun toggleLockChat(chatId: String) {
        viewModelScope.launch {
            runCatching {
                chatRepo.toggleLockChat(chatId)
            }.onSuccess {
                refresh()
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun loadCalls() {
        viewModelScope.launch {
            _state.update { it.copy(callsLoading = true) }
            runCatching { chatRepo.listCalls() }.onSuccess { calls ->
                _state.update { it.copy(calls = calls, callsLoading = false) }
            }.onFailure { e ->
                _state.update { it.copy(callsLoading = false, error = e.message) }
            }
        }
    }

    fun openSearch(open: Boolean) {
        // Opening or closing search both reset the query and all results.
        searchJob?.cancel()
        _state.update { it.copy(
            searchOpen = open,
            searchQuery = "",
            searchResults = emptyList(),
            globalSearchResults = emptyList()
        ) }
    }
    
    fun updateSearchQuery(q: String) {
        _state.update { it.copy(searchQuery = q) }
        // Each keystroke cancels the search before it, so only the current query writes results.
        searchJob?.cancel()
        if (q.length >= 1) {
            searchJob = viewModelScope.launch {
                _state.update { it.copy(searching = true) }
                // If the user search fails, the previous user results stay; the loading flag is
                // cleared only after the message search finishes.
                val usersResult = runCatching { chatRepo.searchUsers(q) }
                usersResult.onSuccess { results ->
                    val me = _state.value.me
                    // The current user is removed from results, but only once me has loaded.
                    _state.update { it.copy(searchResults = if (me != null) results.filter { it.id != me.id } else results) }
                }
                val msgsResult = runCatching { chatRepo.globalSearch(q) }
                msgsResult.onSuccess { msgs ->
                    _state.update { it.copy(globalSearchResults = msgs, searching = false) }
                }
                msgsResult.onFailure {
                    _state.update { it.copy(searching = false) }
                }
            }
        } else {
            // An empty query clears both result lists without a network call.
            _state.update { it.copy(searchResults = emptyList(), globalSearchResults = emptyList()) }
        }
    }

    fun startChatWith(user: UserDto, onCreated: (String) -> Unit) {
        viewModelScope.launch {
            // The callback receives the new chat's id; on failure it is not called.
            runCatching { chatRepo.createPrivateChat(user.id) }
                .onSuccess { onCreated(it.id) }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    /** Creates a group with the chosen members; the callback receives its id, as in startChatWith. */
    fun createGroup(title: String, memberIds: List<String>, onCreated: (String) -> Unit) {
        viewModelScope.launch {
            runCatching { chatRepo.createGroupChat(title, memberIds) }
                .onSuccess { refresh(); onCreated(it.id) }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun addFriendBySpecialId(specialId: String, onDone: (UserDto?) -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(searching = true, error = null) }
            // The id is normalised before sending, so " ab12 " is sent as "AB12".
            runCatching { chatRepo.addFriend(specialId.trim().uppercase()) }
                .onSuccess {
                    _state.update { it.copy(searching = false) }
                    // Reloads the list so the new friend's chat can appear, then hands the added
                    // user to the caller.
                    refresh()
                    onDone(it)
                }
                .onFailure { e ->
                    _state.update { it.copy(searching = false, error = e.message ?: "Failed to add friend") }
                }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // The socket is closed first so no event can start a refresh after logout, and the
            // stored user id is cleared before the caller navigates away.
            ws.disconnect()
            authRepo.logout()
            prefs.setUserId(null)
            onDone()
        }
    }
}
