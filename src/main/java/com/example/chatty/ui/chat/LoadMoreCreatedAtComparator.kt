/*
 * Sorts messages by ascending createdAt, so older messages come before newer ones.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

class LoadMoreCreatedAtComparator <T>() : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int {
        return compareValues(a.createdAt, b.createdAt)
    }

}
