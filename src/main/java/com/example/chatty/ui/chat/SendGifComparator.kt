/*
 * Sorts messages oldest first by createdAt, and compareValues ranks null timestamps lowest.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto
import kotlin.comparisons.compareValues

internal class SendGifComparator : Comparator<MessageDto> {
    override fun compare(
        a: MessageDto,
        b: MessageDto,
    ): Int = compareValues(a.createdAt, b.createdAt)
}
