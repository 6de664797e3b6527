/*
 * Binds one message so that a chosen emoji toggles that reaction on it through the view model.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

internal class ToggleReactionHandler(
    private val vm: ChatViewModel,
    private val msg: MessageDto
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        vm.toggleReaction(msg.id, emoji)
    }
}
