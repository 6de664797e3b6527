/*
 * Turns timestamp strings into display text for message times, day headers and last-seen labels,
 * and turns millisecond counts into m:ss. Every date formatter runs the input through
 * parseToZonedDateTime, which moves it into the device's default zone, then compares the local
 * date with today. Unparseable input falls back to the raw string, or to an empty string for
 * headers.
 */
package com.example.chatty.util

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle

object TimeFormat {
    // Values with "Z", "+hh:mm" or "-hh:mm" are read as instants; anything else is taken as UTC local time.
    private fun parseToZonedDateTime(raw: String): ZonedDateTime {
        val s = raw.trim().replace(" ", "T")
        return try {
            // A plus sign or a trailing minus offset such as -05:00 or -0500 marks an explicit
            // offset.
            if (s.endsWith("Z") || s.contains("+") || s.matches(Regex(".*-\\d{2}:?\\d{2}$"))) {
                OffsetDateTime.parse(s, offsetDateTimeFormatter).atZoneSameInstant(ZoneId.systemDefault())
            } else {
                LocalDateTime.parse(s).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
            }
        } catch (_: Exception) {
            // Retries with everything from the first plus sign or Z removed, read as UTC; if this
            // also fails, the exception reaches the caller's runCatching.
            val clean = s.substringBefore("+").substringBefore("Z")
            LocalDateTime.parse(clean).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
        }
    }

    fun format(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return runCatching {
            val zdt = parseToZonedDateTime(iso)
            // LocalDate.now() uses the default zone, the same zone the parsed value was moved
            // into, so the date comparison is consistent.
            val today = LocalDate.now()
            val target = zdt.toLocalDate()
            when (target) {
                today -> zdt.format(shortTimeFormatter)
                today.minusDays(1) -> "Yesterday ${zdt.format(shortTimeFormatter)}"
                else -> zdt.format(dateFormatter)
            }
        }.getOrElse { iso }
    }

    fun shortTime(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return runCatching {
            parseToZonedDateTime(iso).format(shortTimeFormatter)
        }.getOrElse { iso }
    }

    fun formatDateHeader(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return runCatching {
            val zdt = parseToZonedDateTime(iso)
            val target = zdt.toLocalDate()
            val today = LocalDate.now()
            when (target) {
                today -> "Today"
                today.minusDays(1) -> "Yesterday"
                else -> if (target.year == today.year)
                    target.format(DateTimeFormatter.ofPattern("MMMM d"))
                else
                    target.format(DateTimeFormatter.ofPattern("MMMM d, yyyy"))
            }
        }.getOrElse { "" }
    }

    fun lastSeen(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return runCatching {
            val then = parseToZonedDateTime(iso).toInstant()
            val now = Instant.now()
            val diff = Duration.between(then, now)
            when {
                diff.toMinutes() < 1 -> "just now"
                // Duration getters truncate, so 59m59s shows "59m ago"; a future timestamp gives a
                // negative duration and shows "just now".
                diff.toHours() < 1 -> "${diff.toMinutes()}m ago"
                diff.toDays() < 1 -> "${diff.toHours()}h ago"
                else -> "${diff.toDays()}d ago"
            }
        }.getOrElse { iso }
    }

    fun duration(ms: Int): String {
        // Division truncates and negatives clamp to zero, so 125999 ms gives "2:05" and -500 gives
        // "0:00".
        val totalSec = (ms / 1000).coerceAtLeast(0)
        val m = totalSec / 60
        val s = totalSec % 60
        return "%d:%02d".format(m, s)
    }

    /** A local date-time followed by "Z", "+hh:mm" or "+hhmm" (or the same with a minus). */
    private val offsetDateTimeFormatter = DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).appendPattern("[XXX][XX]").toFormatter()
    private val shortTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")
    private val timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    private val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
}
