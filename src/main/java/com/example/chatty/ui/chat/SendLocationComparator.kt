/*
 * Orders messages chronologically by createdAt; compareValues treats a null timestamp as smaller
 * than any value.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto
import kotlin.comparisons.compareValues

internal class SendLocationComparator : Comparator<MessageDto> {
    override fun compare(
        a: MessageDto,
        b: MessageDto,
    ): Int = compareValues(a.createdAt, b.createdAt)
}
