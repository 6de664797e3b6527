/*
 * Starts a reply by handing the whole message object, not just its id, to the view model.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

internal class StartReplyHandler(private val vm: ChatViewModel) : (MessageDto) -> Unit {
    override fun invoke(toReply: MessageDto) {
        vm.startReply(toReply)
    }
}
