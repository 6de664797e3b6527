/*
 * Compares messages by createdAt in ascending order; compareValues places null timestamps before
 * all others.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto
import kotlin.comparisons.compareValues

internal class SendDocumentComparator : Comparator<MessageDto> {
    override fun compare(
        a: MessageDto,
        b: MessageDto,
    ): Int = compareValues(a.createdAt, b.createdAt)
}
