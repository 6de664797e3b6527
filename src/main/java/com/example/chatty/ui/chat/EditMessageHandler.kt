/*
 * Puts a message into edit mode by recording it in shared Compose state and then loading its text
 * into the draft.
 */
package com.example.chatty.ui.chat

import androidx.compose.runtime.MutableState

import com.example.chatty.data.api.MessageDto

internal class EditMessageHandler(
    private val vm: ChatViewModel,
    private val editingMessage: MutableState<MessageDto?>
) : (MessageDto) -> Unit {
    override fun invoke(toEdit: MessageDto) {
        editingMessage.value = toEdit
        // A message with null text loads an empty draft.
        vm.updateDraft(toEdit.text ?: "")
    }
}
