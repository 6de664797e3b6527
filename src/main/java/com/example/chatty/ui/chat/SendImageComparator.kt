/*
 * Ascending createdAt ordering for messages via compareValues, so entries with null timestamps
 * come first.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto
import kotlin.comparisons.compareValues

internal class SendImageComparator : Comparator<MessageDto> {
    override fun compare(
        a: MessageDto,
        b: MessageDto,
    ): Int = compareValues(a.createdAt, b.createdAt)
}
