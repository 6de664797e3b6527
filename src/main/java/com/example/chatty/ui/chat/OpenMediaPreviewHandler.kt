/*
 * Opens the preview of one pending pasted media item by writing its URI and its list position into
 * two shared Compose states.
 */
package com.example.chatty.ui.chat

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class OpenMediaPreviewHandler(
	private val item: PendingPastedMedia,
	private val index: Int,
	private val editingMediaUri: MutableState<Uri>,
	private val editingMediaIndex: MutableState<Int>
) : () -> Unit {
	override fun invoke() {
		// Throws ClassCastException unless item is a UriMedia.
		this.editingMediaUri.value = (this.item as PendingPastedMedia.UriMedia).uri
		this.editingMediaIndex.value = this.index
	}

}
