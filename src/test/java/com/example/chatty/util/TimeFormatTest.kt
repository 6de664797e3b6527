/*
 * Checks that TimeFormat.shortTime reads offsets such as +0200 and -0500, written without a colon,
 * as the same instant given in UTC.
 */
package com.example.chatty.util

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeFormatTest {
    @Test
    fun anOffsetWithoutItsColonMovesTheTimeLikeTheSameOffsetWithOne() {
        assertEquals(TimeFormat.shortTime("2024-03-01T10:30:00Z"), TimeFormat.shortTime("2024-03-01T12:30:00+0200"))
        assertEquals(TimeFormat.shortTime("2024-03-01T17:30:00Z"), TimeFormat.shortTime("2024-03-01 12:30:00.123456-0500"))
    }
}
