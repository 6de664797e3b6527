/*
 * Sends text through the repository unless the websocket already carried it, then merges the
 * server's returned message into chat state.
 */
package com.example.chatty.ui.chat

import android.util.Log
import kotlinx.coroutines.flow.update

internal suspend fun ChatViewModel.sendText(
    sentOverWs: Boolean,
    text: String,
    replyId: String?,
) {
    if (!sentOverWs) {
        runCatching { chatRepo.sendTextMessage(chatId, text, replyId) }
            .onSuccess { msg ->
                _state.update { st ->
                    val exists = st.messages.any { it.id == msg.id }
                    if (exists) st else st.copy(messages = (st.messages + msg).sortedBy { it.createdAt })
                }
            }
            .onFailure { err -> Log.e("ChatVM", "Failed sending text message", err) }
    }
}
