/*
 * Waits five seconds, then removes this event's username from the state's typingUsers.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.TypingData
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

class TypingExpiry(private val viewModel: ChatViewModel, private val typingData: TypingData) {
    suspend operator fun invoke() {
        delay(5000)
        // The update applies to the latest state, so changes made during the delay are kept.
        viewModel._state.update { s -> s.copy(typingUsers = s.typingUsers - typingData.username) }
    }
}
