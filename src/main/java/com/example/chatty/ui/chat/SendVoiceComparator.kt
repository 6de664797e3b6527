/*
 * Compares two messages by createdAt alone, giving ascending chronological order.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

private class SendVoiceComparator : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int =
        compareValues(a.createdAt, b.createdAt)
}
