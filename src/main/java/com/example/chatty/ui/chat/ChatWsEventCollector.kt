/*
 * Applies each incoming WebSocket event to the chat view model's state. It switches on the event's
 * type string and decodes the payload with the view model's decode helpers; a null decode result
 * drops the event. Most branches keep only events for the open chat id, then rewrite the state
 * through `update` with copied data objects. Unknown types fall through the `when` and do nothing.
 * Member joins and leaves trigger a full refresh instead of a local patch, and typing starts are
 * handed to `TypingExpiry` on the supplied scope.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.viewModelScope
import com.example.chatty.data.api.WsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Collects incoming WebSocket events and routes them to the ViewModel state updates.
 */
internal class ChatWsEventCollector(
    private val viewModel: ChatViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<WsEvent> {
    /**
     * Runs once per collected event. The lambdas passed to `update` only build new copies and have
     * no side effects, so they are safe to run again when `update` retries after a concurrent
     * change.
     */
    override suspend fun emit(value: WsEvent) {
        val evt = value
        when (evt.type) {
            "message" ->
                viewModel.decodeMessage(evt.data)?.let { msg ->
                    if (msg.chatId == viewModel.chatId) {
                        // Skips a message whose id is already in the list, so a repeated delivery
                        // of the same message does not show it twice.
                        if (viewModel._state.value.messages.none { it.id == msg.id }) {
                            // Appending and then sorting by createdAt keeps the list in time order
                            // even when events arrive out of order. For example, existing times 10
                            // and 30 plus a new message at 20 give 10, 20, 30.
                            viewModel._state.update { it.copy(messages = (it.messages + msg).sortedBy { m -> m.createdAt }) }
                        }
                        // When a user's message arrives, their typing indicator is removed. This
                        // runs even when the message was a duplicate and was not added.
                        viewModel._state.update { it.copy(typingUsers = it.typingUsers - msg.sender?.username.orEmpty()) }
                        // Another member's message is marked read at once while this chat is open.
                        if (msg.senderId != viewModel._state.value.me?.id) viewModel.markRead()
                    }
                }
            "typing" ->
                viewModel.decodeTyping(evt.data)?.let { t ->
                    // ignore own typing echo
                    if (t.chatId == viewModel.chatId && t.userId != viewModel._state.value.me?.id) {
                        // A start event adds the username and a stop event removes it. Events from
                        // the current user were already excluded above.
                        viewModel._state.update {
                            it.copy(
                                typingUsers = if (t.isTyping) it.typingUsers + t.username else it.typingUsers - t.username,
                            )
                        }
                        // Only start events launch `TypingExpiry`, and they run on the
                        // constructor's scope rather than on viewModelScope.
                        if (t.isTyping) scope.launch { TypingExpiry(viewModel, t)() }
                    }
                }
            "presence" ->
                viewModel.decodePresence(evt.data)?.let { p ->
                    viewModel._state.update { s ->
                        val chat = s.chat ?: return@update s
                        // Presence events are not filtered by chat id, so any member with a
                        // matching userId is updated. lastSeen keeps its old value when the
                        // payload omits it, and state is left unchanged until the chat has loaded.
                        s.copy(
                            chat =
                                chat.copy(
                                    members =
                                        chat.members.map { m ->
                                            if (m.userId == p.userId) {
                                                m.copy(
                                                    user =
                                                        m.user.copy(
                                                            isOnline = p.isOnline,
                                                            lastSeen = p.lastSeen ?: m.user.lastSeen,
                                                        ),
                                                )
                                            } else {
                                                m
                                            }
                                        },
                                ),
                        )
                    }
                }
            "chat_updated" ->
                viewModel.decodeChatUpdated(evt.data)?.let { upd ->
                    if (upd.chatId != viewModel.chatId) return@let
                    // Applies a partial patch where each null field keeps its current value. An
                    // update carrying only a title changes just the title. A role change rewrites
                    // only the matching member.
                    viewModel._state.update {
                        val chat = it.chat ?: return@update it
                        it.copy(
                            chat =
                                chat.copy(
                                    title = upd.title ?: chat.title,
                                    description = upd.description ?: chat.description,
                                    onlyAdminsSend = upd.onlyAdminsSend ?: chat.onlyAdminsSend,
                                    onlyAdminsEditInfo = upd.onlyAdminsEditInfo ?: chat.onlyAdminsEditInfo,
                                    onlyAdminsAddMembers = upd.onlyAdminsAddMembers ?: chat.onlyAdminsAddMembers,
                                    members =
                                        upd.memberRoleChanged?.let { mr ->
                                            chat.members.map { m ->
                                                if (m.userId == mr.userId) m.copy(role = mr.role) else m
                                            }
                                        } ?: chat.members,
                                ),
                        )
                    }
                }
            "message_pinned" ->
                viewModel.decodeMessagePinned(evt.data)?.let { ev ->
                    if (ev.chatId == viewModel.chatId) {
                        viewModel._state.update {
                            val chat = it.chat ?: return@update it
                            // pinnedMessageId is copied straight from the event, with no null
                            // fallback to the old value as in chat_updated.
                            it.copy(chat = chat.copy(pinnedMessageId = ev.pinnedMessageId))
                        }
                    }
                }
            "message_edited" ->
                viewModel.decodeMessage(evt.data)?.let { msg ->
                    if (msg.chatId == viewModel.chatId) {
                        // The edited message replaces the whole entry with the same id. If that id
                        // is not loaded, nothing is added.
                        viewModel._state.update { s ->
                            s.copy(
                                messages = s.messages.map { if (it.id == msg.id) msg else it },
                            )
                        }
                    }
                }
            "message_deleted" ->
                viewModel.decodeMessageDeleted(evt.data)?.let { d ->
                    if (d.chatId == viewModel.chatId) {
                        // Removes the message by id. An id that is not in the list leaves the list
                        // unchanged.
                        viewModel._state.update { s ->
                            s.copy(messages = s.messages.filter { it.id != d.messageId })
                        }
                    }
                }
            "message_reaction" ->
                viewModel.decodeMessageReaction(evt.data)?.let { r ->
                    if (r.chatId == viewModel.chatId) {
                        // The payload's reactions replace the message's reactions wholesale rather
                        // than being merged with them.
                        viewModel._state.update { s ->
                            s.copy(
                                messages =
                                    s.messages.map { m ->
                                        if (m.id == r.messageId) m.copy(reactions = r.reactions) else m
                                    },
                            )
                        }
                    }
                }
            "member_joined", "member_left" ->
                viewModel.viewModelScope.launch { ChatsReloader(viewModel)() }
            "read" ->
                viewModel.decodeRead(evt.data)?.let { r ->
                    // The echo of this user's own read is skipped; only another reader's
                    // receipt upgrades statuses.
                    if (r.chatId == viewModel.chatId && r.userId != viewModel._state.value.me?.id) {
                        // With an explicit id list, only those ids are marked read. Without one,
                        // every message sent by the current user is marked read.
                        viewModel._state.update { s ->
                            val readIds = r.readMessageIds?.toSet()
                            s.copy(
                                messages =
                                    s.messages.map { m ->
                                        val shouldMark =
                                            if (readIds != null) {
                                                // For example, ids [2, 3] mark messages 2 and 3 as
                                                // read, whoever sent them.
                                                m.id in readIds
                                            } else {
                                                // This fallback marks all of the current user's
                                                // messages, including ones already marked read.
                                                m.senderId == s.me?.id
                                            }
                                        if (shouldMark) {
                                            m.copy(status = "read")
                                        } else {
                                            m
                                        }
                                    },
                            )
                        }
                    }
                }
            "account_status" ->
                viewModel.decodeAccountStatus(evt.data)?.let { status ->
                    if (status.status in listOf("banned", "rejected")) {
                        // Only the banned and rejected statuses set an error, and other statuses
                        // are ignored. When the reason is null, the text ends after the colon.
                        viewModel._state.update { it.copy(error = "Account ${status.status}: ${status.reason ?: ""}") }
                    }
                }
        }
    }
}
