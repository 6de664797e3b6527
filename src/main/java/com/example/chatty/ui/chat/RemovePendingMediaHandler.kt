/*
 * Drops one pending media item by replacing the shared list with a filtered copy.
 */
package com.example.chatty.ui.chat

import androidx.compose.runtime.MutableState

internal class RemovePendingMediaHandler(
	private val pendingMediaList: MutableState<List<PendingPastedMedia>>,
	private val index: Int
) : () -> Unit {
	override fun invoke() {
		// Index 1 of [a, b, c] gives [a, c], and an out-of-range index leaves the list unchanged.
		this.pendingMediaList.value = this.pendingMediaList.value.filterIndexed { i, _ -> i != this.index }
	}

}
