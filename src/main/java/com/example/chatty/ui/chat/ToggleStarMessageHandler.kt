/*
 * Toggles whether a message is starred through the view model, passing only its id.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

internal class ToggleStarMessageHandler(private val vm: ChatViewModel) : (MessageDto) -> Unit {
    override fun invoke(toStar: MessageDto) {
        vm.toggleStarMessage(toStar.id)
    }
}
