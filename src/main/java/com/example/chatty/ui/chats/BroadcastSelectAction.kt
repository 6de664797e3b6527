/*
 * A no-argument callback that, when run, stores its broadcast list in shared state as the current
 * send target.
 */
package com.example.chatty.ui.chats

import androidx.compose.runtime.MutableState
import com.example.chatty.data.api.BroadcastListDto

internal class BroadcastSelectAction(
    private val bl: BroadcastListDto,
    private val sendingTo: MutableState<BroadcastListDto?>,
) : () -> Unit {
    override fun invoke() {
        sendingTo.value = bl
    }
}
