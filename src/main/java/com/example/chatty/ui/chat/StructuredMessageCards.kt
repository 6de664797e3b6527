/*
 * Builds a one-line chat preview from a message's type tag and raw text, decoding poll, event and
 * checklist JSON with the shared container's Json and falling back to a generic label when
 * decoding fails or the title is blank.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.chatty.container
import com.example.chatty.data.api.ChatMemberDto
import com.example.chatty.data.api.ChecklistPayload
import com.example.chatty.data.api.EventPayload
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.PollPayload
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.serialization.decodeFromString

// Matches http(s) and www links inside card text, such as an event location.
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

/*
 * Renders a chat message whose text holds a JSON poll as a card, and turns taps on options into a
 * complete new vote selection. The message text is decoded once per text value. The current user's
 * chosen options are derived from each option's voter ids, and each option row shows its share of
 * all votes as a tinted bar behind its label. The card keeps no vote state of its own: onVote
 * receives the whole intended selection, and the ticks and counts change only when a message with
 * new text arrives.
 */
// Poll message card: parses the poll, draws its question and options,
// and reports the voter's choice through onVote.

@Composable
fun PollMessageCard(
    message: MessageDto,
    currentUserId: String?,
    isOutgoing: Boolean,
    onVote: (optionIds: List<String>) -> Unit,
) {
    // Decoding runs only when message.text changes; a null text or JSON that fails to parse yields
    // null, and the whole composable returns without drawing anything.
    val payload = remember(message.text) {
        message.text?.let {
            runCatching { container.json.decodeFromString(PollPayload.serializer(), it) }.getOrNull()
        }
    } ?: return
    // Outgoing bubbles use white ink at varied alphas so the card reads on the sender's coloured
    // background, while incoming ones take theme colours.
    val onSurface = if (isOutgoing) Color.White else MaterialTheme.colorScheme.onSurface
    val muted = onSurface.copy(alpha = 0.75f)
    val accent = if (isOutgoing) Color.White else MaterialTheme.colorScheme.primary
    val trackColor = if (isOutgoing) Color.White.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surfaceVariant
    val fillColor = accent.copy(alpha = if (isOutgoing) 0.28f else 0.18f)
    // Sums the voter lists across all options, so with multiple choice one person who picked two
    // options counts twice.
    val totalVotes = payload.options.sumOf { it.voterIds.size }
    // Ids of the options whose voter list includes the current user; it is empty when no user id
    // is known, so no option shows as chosen.
    val myVotes = remember(payload, currentUserId) {
        if (currentUserId == null) emptySet()
        else payload.options.filter { currentUserId in it.voterIds }.map { it.id }.toSet()
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Default.Poll, contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
            Text(
                text = if (payload.allowMultiple) "Poll · Multiple choice" else "Poll · Single choice",
                style = MaterialTheme.typography.labelSmall,
                color = muted,
            )
        }
        Text(
            text = payload.question,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
            color = onSurface,
        )
        payload.options.forEach { option ->
            val isMine = option.id in myVotes
            val voteCount = option.voterIds.size
            // Share of all votes for this option: 3 of 4 votes gives 0.75, which fills three
            // quarters of the row. With no votes at all it stays 0, which avoids dividing by zero.
            val fraction = if (totalVotes > 0) voteCount.toFloat() / totalVotes else 0f
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(trackColor)
                    .border(
                        width = if (isMine) 1.5f.dp else 0.5f.dp,
                        color = if (isMine) accent else onSurface.copy(alpha = 0.2f),
                        shape = RoundedCornerShape(10.dp),
                    )
                    .clickable {
                        // Builds the full selection to send rather than a change. Multiple choice
                        // toggles this option within the current set. Single choice either clears
                        // the vote when the chosen option is tapped again or replaces it with this
                        // one.
                        val next = if (payload.allowMultiple) {
                            if (isMine) (myVotes - option.id).toList() else (myVotes + option.id).toList()
                        } else {
                            if (isMine) emptyList() else listOf(option.id)
                        }
                        onVote(next)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill layer is skipped for options with no votes; matchParentSize lets it
                // take the row's size without making the row taller than its text.
                if (fraction > 0f) {
                    Box(
                        modifier = Modifier
                            .matchParentSize(),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(fraction)
                                .background(fillColor),
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        imageVector = if (isMine) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (isMine) accent else muted,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The weight lets the label take the leftover width, so the vote count stays
                    // pinned to the right edge.
                    Text(
                        text = option.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = onSurface,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = voteCount.toString(),
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = muted,
                    )
                }
            }
        }
        // The plural suffix is dropped only for exactly one vote, so zero reads as "0 votes".
        Text(
            text = "$totalVotes vote${if (totalVotes == 1) "" else "s"}",
            style = MaterialTheme.typography.labelSmall,
            color = muted,
        )
    }
}

/*
 * Renders a chat message whose text holds a JSON event payload as an event card showing a title,
 * start time, location, description and three RSVP chips. The payload is decoded once per message
 * text, and the current user's RSVP status is read from the payload's three id lists. Tapping a
 * chip passes a status string out through onRsvp and does not change the payload, so counts and
 * selection only change when a message with new text arrives. Location text that contains a link
 * becomes a tappable row that opens the first link it finds.
 */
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
                    openMatchedUrl(urlMatch, uriHandler)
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
                isSelected = status == "going",
                isOutgoing = isOutgoing,
                modifier = Modifier.weight(1f),
                onClick = { onRsvp("going") }
            )
            RsvpChipButton(
                label = "Maybe (${payload.rsvps.maybe.size})",
                isSelected = status == "maybe",
                isOutgoing = isOutgoing,
                modifier = Modifier.weight(1f),
                onClick = { onRsvp("maybe") }
            )
            RsvpChipButton(
                label = "Can't Go (${payload.rsvps.notGoing.size})",
                isSelected = status == "not_going",
                isOutgoing = isOutgoing,
                modifier = Modifier.weight(1f),
                onClick = { onRsvp("not_going") }
            )
        }
    }
}

/*
 * Opens link text matched in a message and draws RSVP response chips for chat cards.
 * openMatchedUrl takes a regex match, adds an https scheme when none is present and passes the
 * result to a UriHandler. RsvpChipButton works out its fill and text colors from two flags, then
 * wraps a centered one-line label in a clickable rounded surface. The caller holds the selected
 * state and updates it in onClick.
 */
private fun openMatchedUrl(
    match: MatchResult,
    uriHandler: UriHandler,
) {
    val raw = match.value
    val target = if (raw.startsWith("http://", ignoreCase = true) ||
        raw.startsWith("https://", ignoreCase = true)
    ) {
        raw
    } else {
        "https://$raw"
    }
    // Failures to open the link are ignored.
    runCatching { uriHandler.openUri(target) }
}

/**
 * One RSVP response chip: a clickable rounded surface with a single-line, centered label.
 *
 * Colors depend on whether the chip is selected and whether it sits in an outgoing bubble.
 */
@Composable
private fun RsvpChipButton(
    label: String,
    isSelected: Boolean,
    isOutgoing: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // - outgoing + selected → white fill, primary fg
    // - incoming + selected → primary fill, onPrimary fg
    // - outgoing + unselected → white-tint fill, white fg
    // - incoming + unselected → surfaceVariant fill, onSurfaceVariant fg
    val container: Color = when {
        // The first branch that matches wins, so the combined selected-and-outgoing case must come
        // before the single-flag cases. Otherwise an outgoing selected chip would fall into the
        // plain selected branch.
        isSelected && isOutgoing -> Color.White
        isSelected -> MaterialTheme.colorScheme.primary
        isOutgoing -> Color.White.copy(alpha = 0.16f)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // Branch order matches the container colors above, so each fill always gets the foreground
    // meant for it.
    val onContainer: Color = when {
        isSelected && isOutgoing -> MaterialTheme.colorScheme.primary
        isSelected -> MaterialTheme.colorScheme.onPrimary
        isOutgoing -> Color.White
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val chipShape = RoundedCornerShape(8.dp)

    // A bare Surface with a minimum height of 40.dp; the click is handled by the modifier.
    Surface(
        modifier = modifier.heightIn(min = 40.dp).clickable(onClick = onClick),
        shape = chipShape,
        color = container,
    ) {
        // The padding sits inside the clickable Surface, so taps on the padded area also count as
        // clicks.
        Box(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Theme's labelSmall with the weight bumped to SemiBold.
            val chipStyle = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
            // Long labels are cut to one line with an ellipsis instead of making the chip taller.
            Text(
                text = label,
                style = chipStyle,
                color = onContainer,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Renders a chat message whose text holds a JSON checklist as an interactive card. The text is
 * decoded into a ChecklistPayload, and its items are grouped by assignee under a header showing
 * the done count. Each checkbox is enabled only for that item's assignee or a group admin. Toggles
 * and additions are never applied here; they leave through onToggleItem and onAddItem, so the card
 * changes only when new message text arrives. A local flag opens AddChecklistItemDialog, which
 * closes itself before forwarding the chosen assignee and text.
 */
// Shows a checklist's title, its done count and its items grouped by assignee,
// plus a button that opens the dialog for adding items.
@Composable
fun ChecklistMessageCard(
    message: MessageDto,
    currentUserId: String?,
    isGroupAdmin: Boolean,
    chatMembers: List<ChatMemberDto>,
    isOutgoing: Boolean,
    onToggleItem: (itemId: String) -> Unit,
    onAddItem: (assigneeId: String, text: String) -> Unit,
) {
    // Decoding is keyed on message.text, so it reruns only when the text changes. A null text or a
    // failed decode gives null, and the elvis return then draws nothing for this message.
    val payload = remember(message.text) {
        message.text?.let { text ->
            runCatching {
                container.json.decodeFromString(ChecklistPayload.serializer(), text)
            }.getOrNull()
        }
    } ?: return

    // Held in composition state so the dialog stays open across recompositions. The Add item
    // button sets it, and either dialog callback clears it.
    var showAddDialog by remember { mutableStateOf(false) }

    // Outgoing bubbles draw white content on the colored bubble, while incoming ones use theme
    // colors. mutedColor is the text color at 75% alpha and is used for done items and unchecked
    // boxes.
    val textColor = if (isOutgoing) Color.White else MaterialTheme.colorScheme.onSurface
    val mutedColor = textColor.copy(alpha = 0.75f)
    val accent = if (isOutgoing) Color.White else MaterialTheme.colorScheme.primary

    // groupBy keeps keys and items in order of first appearance. The key is assigneeName, or
    // assigneeId when the name is blank. For example, names "Ana", "", "Ana" with ids a, b, a give
    // group "Ana" with two items, then group "b" with one. Items with the same non-blank name
    // share a group even if their ids differ.
    val grouped = remember(payload.items) {
        payload.items.groupBy { it.assigneeName.ifBlank { it.assigneeId } }
    }
    // Counts cover every item regardless of group. With 2 of 5 done, the header reads "CHECKLIST ·
    // 2/5"; an empty list shows 0/0 and no groups.
    val totalItems = payload.items.size
    val doneItems = payload.items.count { it.done }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    Icons.Filled.Checklist,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = accent,
                )
                Text(
                    text = "CHECKLIST · $doneItems/$totalItems",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = accent,
                )
            }
        }

        Text(
            text = payload.title,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
            color = textColor,
        )

        // Each assignee gets one rounded, tinted block: translucent white on outgoing bubbles and
        // translucent surfaceVariant on incoming ones.
        grouped.forEach { (assignee, items) ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (isOutgoing) Color.White.copy(alpha = 0.12f)
                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(
                        Icons.Filled.Person,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = accent,
                    )
                    Text(
                        text = assignee,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = accent,
                    )
                }
                items.forEach { item ->
                    val canToggle = (currentUserId != null && currentUserId == item.assigneeId) || isGroupAdmin
                    // The whole row is clickable with a 40dp minimum height, giving a larger tap
                    // target than the 24dp checkbox. Both the row and the checkbox send only the
                    // item id. The checked state comes solely from item.done, so nothing flips
                    // until an updated payload arrives.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 40.dp)
                            .clickable(enabled = canToggle) { onToggleItem(item.id) }
                            .padding(vertical = 4.dp),
                    ) {
                        // A null onCheckedChange together with enabled = false makes the box
                        // non-interactive for others. The disabled colors lower the alpha so
                        // locked items look faded.
                        Checkbox(
                            checked = item.done,
                            onCheckedChange = if (canToggle) ({ onToggleItem(item.id) }) else null,
                            modifier = Modifier.size(24.dp),
                            enabled = canToggle,
                            colors = CheckboxDefaults.colors(
                                checkedColor = accent,
                                uncheckedColor = mutedColor,
                                checkmarkColor = if (isOutgoing) MaterialTheme.colorScheme.primary else Color.White,
                                disabledCheckedColor = accent.copy(alpha = 0.5f),
                                disabledUncheckedColor = mutedColor.copy(alpha = 0.4f),
                            ),
                        )
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the text the remaining row width, so long items wrap
                        // instead of pushing the checkbox. Done items are struck through and
                        // muted.
                        Text(
                            text = item.text,
                            style = MaterialTheme.typography.bodySmall.copy(
                                textDecoration = if (item.done) TextDecoration.LineThrough else TextDecoration.None,
                            ),
                            color = if (item.done) mutedColor else textColor,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        // Shown only when there are members to assign; the dialog receives the same list to choose
        // from.
        if (chatMembers.isNotEmpty()) {
            TextButton(
                onClick = { showAddDialog = true },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = accent,
                ),
            ) {
                Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("Add item", style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    // The dialog sits outside the card's Column. On add it clears the flag before calling
    // onAddItem, while dismiss only clears the flag.
    if (showAddDialog) {
        AddChecklistItemDialog(
            members = chatMembers,
            onDismiss = { showAddDialog = false },
            onAdd = { assigneeId, itemText ->
                showAddDialog = false
                onAddItem(assigneeId, itemText)
            },
        )
    }
}

/*
 * Shows a dialog that collects a checklist item's text and an assignee picked from the chat
 * members, then passes both to onAdd. Local state holds the typed text, the chosen user id and
 * whether the menu is open. Picking from the dropdown changes only the id, and the shown assignee
 * name is worked out again from that id on each recomposition. Add stays disabled until both text
 * and id are non-blank, and both Cancel and dismissal call onDismiss.
 */
/**
 * Neither callback hides the dialog, so the caller must stop composing it after onAdd or
 * onDismiss.
 */
@Composable
private fun AddChecklistItemDialog(
    members: List<ChatMemberDto>,
    onDismiss: () -> Unit,
    onAdd: (String, String) -> Unit
) {
    // The remember calls have no keys, so these values survive recomposition but start over
    // whenever the dialog leaves composition.
    var itemText by remember { mutableStateOf("") }
    // Starts with the first member's id; for an empty list it is an empty string, which keeps Add
    // disabled. Since there is no key, a later change to members does not reset it.
    var selectedAssigneeId by remember {
        mutableStateOf(members.firstOrNull()?.userId.orEmpty())
    }
    var dropdownExpanded by remember { mutableStateOf(false) }
    // A blank display name falls back to the username; a missing one shows the placeholder.
    val selectedAssigneeName = members.firstOrNull { it.userId == selectedAssigneeId }
        ?.user
        ?.let { user -> user.displayName?.let { name -> if (name.isBlank()) user.username else name } }
        ?: "Select member"

    // Add sends the assignee id first and the trimmed text second, so "  Buy milk " arrives as
    // "Buy milk"; text made only of spaces cannot be sent.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onAdd(selectedAssigneeId, itemText.trim()) },
                enabled = itemText.isNotBlank() && selectedAssigneeId.isNotBlank()
            ) {
                Text("Add")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Add checklist item") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = itemText,
                    onValueChange = { itemText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Task") },
                    singleLine = true
                )
                // The Box gives the overlay a size to match and anchors the DropdownMenu below the
                // field.
                Box {
                    // The field is read-only with a no-op onValueChange, so the assignee can only
                    // change through the menu.
                    OutlinedTextField(
                        value = selectedAssigneeName,
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { dropdownExpanded = true },
                        readOnly = true,
                        label = { Text("Assignee") },
                        trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) }
                    )
                    // Overlay so a tap anywhere on the read-only field opens the menu
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clickable { dropdownExpanded = true }
                    )
                    DropdownMenu(
                        expanded = dropdownExpanded,
                        onDismissRequest = { dropdownExpanded = false }
                    ) {
                        // Each entry shows a non-blank display name, or else the username, or else
                        // an empty string; for example, a display name of " " with username "sam"
                        // shows "sam". Choosing an entry stores its id and closes the menu.
                        members.forEach { member ->
                            val label = member.user?.displayName?.takeIf { it.isNotBlank() }
                                ?: member.user?.username.orEmpty()
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    selectedAssigneeId = member.userId
                                    dropdownExpanded = false
                                }
                            )
                        }
                    }
                }
            }
        }
    )
}
