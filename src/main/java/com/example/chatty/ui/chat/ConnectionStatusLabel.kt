/*
 * Shows a small label for the websocket connection state held in the chat UI state, with the
 * theme's on-error-container colour and small label style.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chatty.R
import com.example.chatty.data.ws.WsConnectionState

@Composable
internal fun ConnectionStatusLabel(state: State<ChatUiState>) {
    Text(
        when (state.value.connectionState) {
            WsConnectionState.CONNECTING -> stringResource(R.string.connecting)
            WsConnectionState.DISCONNECTED -> stringResource(R.string.disconnected)
            else -> ""
        },
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.labelSmall
    )
}
