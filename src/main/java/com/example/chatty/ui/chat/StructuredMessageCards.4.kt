/*
 * Opens link text matched in a message and draws RSVP response chips for chat cards.
 * openMatchedUrl takes a regex match, adds an https scheme when none is present and passes the
 * result to a UriHandler. RsvpChipButton works out its fill and text colors from two flags, then
 * wraps a centered one-line label in a clickable rounded surface. The caller holds the selected
 * state and updates it in onClick.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.text.MatchResult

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
