/*
 * Compares exactly like LoadMoreCreatedAtComparator: ascending createdAt, oldest message first.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

class WsEventsCreatedAtComparator <T>() : Comparator<MessageDto> {

    override fun compare(a: MessageDto, b: MessageDto): Int {
        return compareValues(a.createdAt, b.createdAt)
    }

}
