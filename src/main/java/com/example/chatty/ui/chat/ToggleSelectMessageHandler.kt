/*
 * Turns a message callback into a selection toggle that uses only the message id.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

internal class ToggleSelectMessageHandler(private val vm: ChatViewModel) : (MessageDto) -> Unit {
    override fun invoke(m: MessageDto) {
        vm.toggleSelectMessage(m.id)
    }
}
