/*
 * Orders message DTOs ascending by createdAt, earliest first, using compareValues.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto

private class SendStructuredMessageComparator : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int = compareValues(a.createdAt, b.createdAt)
}
