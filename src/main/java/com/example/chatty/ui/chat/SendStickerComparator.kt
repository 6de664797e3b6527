/*
 * Compares two messages by createdAt ascending, and compareValues sorts null timestamps to the
 * front.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.api.MessageDto
import kotlin.comparisons.compareValues

internal class SendStickerComparator : Comparator<MessageDto> {
    override fun compare(
        a: MessageDto,
        b: MessageDto,
    ): Int = compareValues(a.createdAt, b.createdAt)
}
