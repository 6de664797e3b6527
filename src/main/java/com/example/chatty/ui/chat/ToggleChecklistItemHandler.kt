/*
 * Binds one checklist message so that a tapped item id toggles that item through the view model.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

internal class ToggleChecklistItemHandler(
    private val vm: ChatViewModel,
    private val msg: MessageDto
) : (String) -> Unit {
    override fun invoke(itemId: String) {
        vm.toggleChecklistItem(msg.id, itemId)
    }
}
