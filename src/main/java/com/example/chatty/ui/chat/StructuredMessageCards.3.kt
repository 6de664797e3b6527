/*
 * Renders a chat message whose text holds a JSON event payload as an event card showing a title,
 * start time, location, description and three RSVP chips. The payload is decoded once per message
 * text, and the current user's RSVP status is read from the payload's three id lists. Tapping a
 * chip passes a status string out through onRsvp and does not change the payload, so counts and
 * selection only change when a message with new text arrives. Location text that contains a link
 * becomes a tappable row that opens the first link it finds.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.chatty.container
import com.example.chatty.data.api.EventPayload
import com.example.chatty.data.api.MessageDto
import kotlinx.serialization.decodeFromString
import kotlin.text.Regex
import kotlin.text.RegexOption

// Finds http(s) or www. links inside free text such as an event location.
private val CARD_URL_REGEX = Regex("(https?://[^\\s]+|www\\.[^\\s]+)", RegexOption.IGNORE_CASE)

/**
 * onRsvp receives exactly one of "going", "maybe" or "not_going". isOutgoing switches the text,
 * icon and link colors to white for the sender's own bubble.
 */
@Composable
fun EventMessageCard(
    message: MessageDto,
    currentUserId: String?,
    isOutgoing: Boolean,
    onRsvp: (String) -> Unit
) {
    // Keyed on message.text, so decoding reruns only when the text changes. A null text or any
    // decode failure yields null, and the elvis return then leaves the card empty instead of
    // throwing.
    val payload = remember(message.text) {
        message.text?.let { text ->
            runCatching { container.json.decodeFromString<EventPayload>(text) }.getOrNull()
        }
    } ?: return

    val uriHandler = LocalUriHandler.current
    val contentColor = if (isOutgoing) Color.White else MaterialTheme.colorScheme.onSurface
    // Secondary text, such as icons and the description, uses the content color dimmed to 78%
    // alpha.
    val labelColor = contentColor.copy(alpha = 0.78f)
    val linkColor = if (isOutgoing) Color.White else MaterialTheme.colorScheme.primary
    // The lists are checked in the order going, maybe, not going, and the first that contains the
    // id wins, so an id found in both maybe and notGoing shows as "maybe". A null currentUserId
    // leaves every chip unselected.
    val status = when {
        currentUserId != null && payload.rsvps.going.contains(currentUserId) -> "going"
        currentUserId != null && payload.rsvps.maybe.contains(currentUserId) -> "maybe"
        currentUserId != null && payload.rsvps.notGoing.contains(currentUserId) -> "not_going"
        else -> null
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Default.Event, contentDescription = null, modifier = Modifier.size(18.dp), tint = linkColor)
            Text("EVENT", color = linkColor, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
        }
        // The title is always drawn, even when it is blank, unlike the optional rows below it.
        Text(payload.title, color = contentColor, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
        // Blank start time, location and description fields are left out completely rather than
        // drawn as empty rows. The start time is shown as its raw string.
        if (payload.startsAt.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Default.Schedule, contentDescription = null, tint = labelColor, modifier = Modifier.size(15.dp))
                Text(payload.startsAt, color = contentColor, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (payload.location.isNotBlank()) {
            // Only the first match is used: a location with two links opens the first one, while
            // the full location text stays visible. A match runs up to the next whitespace.
            val urlMatch = CARD_URL_REGEX.find(payload.location)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = if (urlMatch != null) Modifier.clickable {
                    uriHandler.openUri(urlMatch.value)
                } else {
                    Modifier
                }
            ) {
                // The icon, text color and underline all change together, so a linked location
                // looks different from plain text.
                Icon(
                    if (urlMatch != null) Icons.Default.Link else Icons.Default.Place,
                    contentDescription = null,
                    tint = if (urlMatch != null) linkColor else labelColor,
                    modifier = Modifier.size(15.dp)
                )
                Text(
                    payload.location,
                    color = if (urlMatch != null) linkColor else contentColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall.copy(
                        textDecoration = if (urlMatch != null) TextDecoration.Underline else TextDecoration.None
                    )
                )
            }
        }
        if (payload.description.isNotBlank()) {
            // The description has no maxLines limit, unlike the location, so a long description
            // makes the card taller.
            Text(payload.description, color = labelColor, style = MaterialTheme.typography.bodySmall)
        }
        // All three RSVP buttons in a single row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip gets weight 1f, so the three split the row width equally. Each label count
            // is the size of the matching list, so three ids in going shows "Going (3)".
            RsvpChipButton(
                label = "Going (${payload.rsvps.going.size})",
                selected = status == "going",
                isOutgoing = isOutgoing,
                modifier = Modifier.weight(1f),
                onClick = { onRsvp("going") }
            )
            RsvpChipButton(
                label = "Maybe (${payload.rsvps.maybe.size})",
                selected = status == "maybe",
                isOutgoing = isOutgoing,
                modifier = Modifier.weight(1f),
                onClick = { onRsvp("maybe") }
            )
            RsvpChipButton(
                label = "Can't Go (${payload.rsvps.notGoing.size})",
                selected = status == "not_going",
                isOutgoing = isOutgoing,
                modifier = Modifier.weight(1f),
                onClick = { onRsvp("not_going") }
            )
        }
    }
}
