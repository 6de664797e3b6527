/*
 * Copies each websocket connection state into the view model's state and reloads the chat when the
 * connection comes back. The shared isFirst flag skips that reload for the very first state
 * emitted.
 */
package com.example.chatty.ui.chat

import com.example.chatty.data.ws.WsConnectionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ObserveConnectionCollector <T>(private val viewModel: ChatViewModel, private val isFirst: Ref.BooleanRef) : FlowCollector<WsConnectionState> {
    override suspend fun emit(st: WsConnectionState) {
        // Read before the update below, otherwise prev would already equal st.
        val prev = viewModel._state.value.connectionState
        viewModel._state.update { x -> x.copy(connectionState = st) }

        // For example, DISCONNECTED then CONNECTED calls load, while a repeated CONNECTED does
        // not.
        if (!isFirst.element && st == WsConnectionState.CONNECTED && prev != WsConnectionState.CONNECTED)
            viewModel.load()

        isFirst.element = false
    }

}
