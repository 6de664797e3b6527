/*
 * Orders message DTOs ascending by createdAt, so earlier messages compare as smaller.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

private class SendVideoComparator : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int =
        compareValues(a.createdAt, b.createdAt)
}
