/*
 * Binds one message so that a new checklist item's assignee id and text reach the view model
 * together with the message id.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

internal class AddChecklistItemHandler(
    private val vm: ChatViewModel,
    private val msg: MessageDto
) : (String, String) -> Unit {
    override fun invoke(assigneeId: String, text: String) {
        vm.addChecklistItem(msg.id, assigneeId, text)
    }
}
