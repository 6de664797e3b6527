/*
 * Draws the send button's label, and the label switches to a counted form as pasted media
 * accumulate in the shared list.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Send button content: an icon followed by "Send" or "Send All (n)". */
internal class SendButtonContent(
    private val pendingMediaList: MutableState<List<PendingPastedMedia>>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading the state's value here makes Compose recompose the label whenever the pending
        // list changes.
        val count = pendingMediaList.value.size
        // The icon has no content description, and the text beside it labels the button.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        // A count of 0 or 1 shows "Send"; a count of 3 shows "Send All (3)".
        Text(if (count > 1) "Send All ($count)" else "Send")
    }
}
