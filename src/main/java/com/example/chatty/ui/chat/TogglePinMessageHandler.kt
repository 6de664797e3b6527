/*
 * Toggles whether a message is pinned through the view model, passing only its id.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

internal class TogglePinMessageHandler(private val vm: ChatViewModel) : (MessageDto) -> Unit {
    override fun invoke(toPin: MessageDto) {
        vm.togglePinMessage(toPin.id)
    }
}
