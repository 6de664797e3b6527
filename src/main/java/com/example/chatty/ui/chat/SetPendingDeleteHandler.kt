/*
 * Records which message id is waiting for delete confirmation; nothing is deleted here, only the
 * shared state changes.
 */
package com.example.chatty.ui.chat

import androidx.compose.runtime.MutableState

internal class SetPendingDeleteHandler(private val pendingDeleteMsgId: MutableState<String?>) :
    (String) -> Unit {
    override fun invoke(id: String) {
        pendingDeleteMsgId.value = id
    }
}
