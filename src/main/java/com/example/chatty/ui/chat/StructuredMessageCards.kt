/*
 * Builds a one-line chat preview from a message's type tag and raw text, decoding poll, event and
 * checklist JSON with the shared container's Json and falling back to a generic label when
 * decoding fails or the title is blank.
 */
package com.example.chatty.ui.chat

import com.example.chatty.container
import com.example.chatty.data.api.ChecklistPayload
import com.example.chatty.data.api.EventPayload
import com.example.chatty.data.api.PollPayload

// Matches http(s) and www links inside card text.
private val CARD_URL_REGEX = Regex("(https?://[^\\s]+|www\\.[^\\s]+)", RegexOption.IGNORE_CASE)

fun formatStructuredMessagePreview(type: String?, text: String?): String {
    val json = container.json
    return when (type) {
        "poll" -> {
            // runCatching turns malformed JSON into null, so a bad or null payload yields the
            // plain "📊 Poll" label instead of throwing.
            val poll = text?.let { runCatching { json.decodeFromString(PollPayload.serializer(), it) }.getOrNull() }
            if (poll != null && poll.question.isNotBlank()) "📊 Poll: ${poll.question}" else "📊 Poll"
        }
        "event" -> {
            val event = text?.let { runCatching { json.decodeFromString(EventPayload.serializer(), it) }.getOrNull() }
            if (event != null && event.title.isNotBlank()) "📅 Event: ${event.title}" else "📅 Event"
        }
        "checklist" -> {
            val tasks = text?.let { runCatching { json.decodeFromString(ChecklistPayload.serializer(), it) }.getOrNull() }
            if (tasks != null && tasks.title.isNotBlank()) "✅ Checklist: ${tasks.title}" else "✅ Checklist"
        }
        "voice" -> "🎤 Voice message"
        else -> text ?: "Media attachment"
    }
}
