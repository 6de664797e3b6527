/*
 * A no-argument callback that deletes one broadcast list by its id inside a coroutine on the given
 * scope. On success it passes the loading and list states to reload so the shown lists refresh,
 * and on failure it shows a short toast with the exception message.
 */
package com.example.chatty.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatty.data.api.BroadcastListDto
import com.example.chatty.data.repo.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BroadcastDeleteAction(
    private val scope: CoroutineScope,
    private val repo: ChatRepository,
    private val bl: BroadcastListDto,
    private val loading: MutableState<Boolean>,
    private val lists: MutableState<List<BroadcastListDto>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Launching returns at once, so invoke never waits for the delete to finish.
        scope.launch {
            // Reload the lists after a successful delete, otherwise report the error
            runCatching { repo.deleteBroadcast(bl.id) }
                .onSuccess { reload(scope, loading, repo, lists) }
                .onFailure { Toast.makeText(context, "Delete failed: ${it.message}", Toast.LENGTH_SHORT).show() }
        }
    }
}
