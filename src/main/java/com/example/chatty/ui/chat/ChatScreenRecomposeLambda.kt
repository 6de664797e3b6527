/*
 * Keeps every chat screen argument in a field and, when invoked with a composer and a changed
 * flag, hands all of them to recomposeChatScreen. The fields are passed in declaration order,
 * followed by the composer and the flag. This means the same argument set can be replayed on every
 * call without the caller rebuilding it.
 */
package com.example.chatty.ui.chat

import androidx.compose.runtime.Composer
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.ws.WsConnectionState

/** Holds the chat screen's arguments and passes them on together with the composer and changed flags. */
public class ChatScreenRecomposeLambda : Function2<Any?, Any?, Any?> {
	val text: String
	val onValue: Function1<Any?, Any?>
	val onDismiss: Function0<Any?>
	val onRetry: Function0<Any?>
	val onSend: Function2<Any?, Any?, Any?>
	val onSendMedia: Function3<Any?, Any?, Any?, Any?>
	val onTextChange: Function1<Any?, Any?>
	val onEdit: Function1<Any?, Any?>
	val onDelete: Function1<Any?, Any?>
	val onReact: Function2<Any?, Any?, Any?>
	val onCancel: Function0<Any?>
	val onCopy: Function0<Any?>
	val onReply: Function0<Any?>
	val onForward: Function0<Any?>
	val onPin: Function0<Any?>
	val isEditing: Boolean
	val isOwn: Boolean
	val isPending: Boolean
	val onClose: Function0<Any?>
	val connectionState: WsConnectionState
	val message: MessageDto?
	val onOpen: Function0<Any?>
	val replyTo: MessageDto?
	val onScroll: Function0<Any?>
	/**
	 * The four Int values are stored exactly as given and are passed after onScroll, just ahead of
	 * the composer and changed flag.
	 */
	val firstIndex: Int
	val secondIndex: Int
	val thirdIndex: Int
	val fourthIndex: Int

	/**
	 * Copies each parameter into its same-named field without checking it, so message and replyTo
	 * stay null when none is supplied.
	 */
	constructor(text: String, onValue: Function1<Any?, Any?>, onDismiss: Function0<Any?>, onRetry: Function0<Any?>, onSend: Function2<Any?, Any?, Any?>, onSendMedia: Function3<Any?, Any?, Any?, Any?>, onTextChange: Function1<Any?, Any?>, onEdit: Function1<Any?, Any?>, onDelete: Function1<Any?, Any?>, onReact: Function2<Any?, Any?, Any?>, onCancel: Function0<Any?>, onCopy: Function0<Any?>, onReply: Function0<Any?>, onForward: Function0<Any?>, onPin: Function0<Any?>, isEditing: Boolean, isOwn: Boolean, isPending: Boolean, onClose: Function0<Any?>, connectionState: WsConnectionState, message: MessageDto?, onOpen: Function0<Any?>, replyTo: MessageDto?, onScroll: Function0<Any?>, firstIndex: Int, secondIndex: Int, thirdIndex: Int, fourthIndex: Int) : super() {
		this.text = text
		this.onValue = onValue
		this.onDismiss = onDismiss
		this.onRetry = onRetry
		this.onSend = onSend
		this.onSendMedia = onSendMedia
		this.onTextChange = onTextChange
		this.onEdit = onEdit
		this.onDelete = onDelete
		this.onReact = onReact
		this.onCancel = onCancel
		this.onCopy = onCopy
		this.onReply = onReply
		this.onForward = onForward
		this.onPin = onPin
		this.isEditing = isEditing
		this.isOwn = isOwn
		this.isPending = isPending
		this.onClose = onClose
		this.connectionState = connectionState
		this.message = message
		this.onOpen = onOpen
		this.replyTo = replyTo
		this.onScroll = onScroll
		this.firstIndex = firstIndex
		this.secondIndex = secondIndex
		this.thirdIndex = thirdIndex
		this.fourthIndex = fourthIndex
	}

	/**
	 * The call depends on positional order, so reordering fields or parameters here would silently
	 * hand values to the wrong slot. The composer must be a Composer and changed an Int, or the
	 * casts throw ClassCastException.
	 */
	public override fun invoke(composer: Any?, changed: Any?): Any? {
		return recomposeChatScreen(this.text, this.onValue, this.onDismiss, this.onRetry, this.onSend, this.onSendMedia, this.onTextChange, this.onEdit, this.onDelete, this.onReact, this.onCancel, this.onCopy, this.onReply, this.onForward, this.onPin, this.isEditing, this.isOwn, this.isPending, this.onClose, this.connectionState, this.message, this.onOpen, this.replyTo, this.onScroll, this.firstIndex, this.secondIndex, this.thirdIndex, this.fourthIndex, composer as Composer, changed as Int)
	}

}
