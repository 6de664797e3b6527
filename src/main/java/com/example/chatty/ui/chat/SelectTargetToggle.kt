/*
 * Adds one chat to the selected targets or removes it, held in shared Compose state.
 */
package com.example.chatty.ui.chat

import androidx.compose.runtime.MutableState

import com.example.chatty.data.api.ChatDto

internal class SelectTargetToggle(
    private val isSelected: Boolean,
    private val chat: ChatDto,
    private val selectedTargets: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Uses the isSelected value captured at construction rather than checking again; assigning
        // a new set instead of changing the old one lets the state see the change.
        selectedTargets.value =
            if (isSelected) selectedTargets.value - chat.id else selectedTargets.value + chat.id
    }
}
