/*
 * Refetches the chat list and replaces the view model's chat with the entry whose id equals
 * chatId.
 */
package com.example.chatty.ui.chat

import kotlinx.coroutines.flow.update

class ChatsReloader(private val viewModel: ChatViewModel) {
    suspend operator fun invoke() {
        val r = runCatching { viewModel.chatRepo.listChats() }
        // A failed fetch or no matching id leaves the current chat unchanged.
        if (r.isSuccess) {
            val updated = r.getOrThrow().firstOrNull { x -> x.id == viewModel.chatId }

            if (updated != null) {
                viewModel._state.update { s -> s.copy(chat = updated) }
            }
        }
    }

}
