/*
 * Renders a chat message whose text holds a JSON poll as a card, and turns taps on options into a
 * complete new vote selection. The message text is decoded once per text value. The current user's
 * chosen options are derived from each option's voter ids, and each option row shows its share of
 * all votes as a tinted bar behind its label. The card keeps no vote state of its own: onVote
 * receives the whole intended selection, and the ticks and counts change only when a message with
 * new text arrives.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.chatty.container
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.PollPayload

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
