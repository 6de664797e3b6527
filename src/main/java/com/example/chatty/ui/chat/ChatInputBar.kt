/*
 * The chat's bottom bar: the edit and reply banners, the attachment panel when it is open, and the
 * row with the attachment toggle, the text field and the send button. The field's placeholder
 * tells the connection state while the socket is not connected; sends then go over REST. The
 * attachment panel picks photos, a video or a file (system pickers), GIFs and stickers, pastes
 * from the clipboard into a queue that is previewed and sent all at once, and opens the dialogs
 * for the structured messages. With an empty draft the send button is the hold-to-record mic.
 */
package com.example.chatty.ui.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.chatty.container
import com.example.chatty.ui.components.StickerGifPicker
import com.example.chatty.ui.components.StickerGifPickerVM
import com.example.chatty.ui.components.VoiceRecordingBar
import com.example.chatty.ui.components.VoiceRecordingManager
import com.example.chatty.ui.components.finishVoiceNote
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.chatty.R
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.ws.WsConnectionState

@Composable
fun ChatInputBar(
    draft: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onToggleAttachments: () -> Unit,
    onVoiceSent: (String, Int) -> Unit,
    onImageSent: (String, Int?, Int?) -> Unit,
    onVideoSent: (String) -> Unit,
    onGifSent: (String) -> Unit,
    onStickerSent: (String) -> Unit,
    onDocumentSent: (String, String) -> Unit,
    onOpenContact: () -> Unit,
    onOpenLocation: () -> Unit,
    onOpenPoll: () -> Unit,
    onOpenEvent: () -> Unit,
    onOpenChecklist: () -> Unit,
    isGroup: Boolean,
    attachmentOpen: Boolean,
    hasMicPermission: Boolean,
    onRequestMic: () -> Unit,
    connectionState: WsConnectionState,
    editingMessage: MessageDto?,
    onCancelEdit: () -> Unit,
    replyingTo: MessageDto?,
    onCancelReply: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pickerVm: StickerGifPickerVM = viewModel()
    val enterToSend by remember { container.appPrefs.enterToSendFlow }.collectAsState(false)
    // The paste queue: pasted images, files and image URLs wait here to be previewed, removed or
    // sent all at once.
    val pendingMediaList = remember { mutableStateOf(emptyList<PendingPastedMedia>()) }
    val editingMediaUri = remember { mutableStateOf(Uri.EMPTY) }
    val editingMediaIndex = remember { mutableStateOf(-1) }
    val isUploadingPending = remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    val recorder = remember { VoiceRecordingManager(context) }
    val isRecording = remember { mutableStateOf(false) }
    val isPaused = remember { mutableStateOf(false) }
    val isLocked = remember { mutableStateOf(false) }
    val isUploadingVoice = remember { mutableStateOf(false) }
    val closeRecording = { isRecording.value = false; isPaused.value = false; isLocked.value = false }
    // Picked images are uploaded and sent one by one, with their size; a video or file is
    // uploaded with its type from the MIME type.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.forEach { pickerVm.uploadImage(context, it, onImageSent) }
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { pickerVm.uploadDocument(context, it) { id, _ -> onVideoSent(id) } }
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { pickerVm.uploadDocument(context, it, onDocumentSent) }
    }
    Surface(
        modifier = Modifier.fillMaxWidth().imePadding().navigationBarsPadding(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
    ) {
        Column {
            // Editing wins over replying: the submit action edits while a message is being edited.
            if (editingMessage != null) {
                InputBanner("Editing message", editingMessage.text.orEmpty(), onCancelEdit)
            } else if (replyingTo != null) {
                val who = replyingTo.sender?.displayName?.ifBlank { null } ?: replyingTo.sender?.username.orEmpty()
                InputBanner("Reply to $who", formatStructuredMessagePreview(replyingTo.type, replyingTo.text), onCancelReply)
            }
            if (attachmentOpen) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                    // A chip closes the panel, except the picker's, which opens inside it.
                    val chip = @Composable { label: String, action: () -> Unit -> AttachChip(label) { onToggleAttachments(); action() } }
                    chip("Photo") { imagePicker.launch("image/*") }
                    chip("Video") { videoPicker.launch("video/*") }
                    chip("File") { filePicker.launch("*/*") }
                    AttachChip("GIFs & stickers") { showPicker = !showPicker }
                    chip("Paste") { pendingMediaList.value = pendingMediaList.value + pastedMedia(context) }
                    chip("Contact", onOpenContact)
                    chip("Location", onOpenLocation)
                    chip("Poll", onOpenPoll)
                    chip("Event", onOpenEvent)
                    chip("Checklist", onOpenChecklist)
                }
                if (showPicker) {
                    StickerGifPicker(
                        onGifSent = { onGifSent(it); showPicker = false; onToggleAttachments() },
                        onStickerSent = { onStickerSent(it); showPicker = false; onToggleAttachments() },
                        vm = pickerVm,
                    )
                }
            }
            if (pendingMediaList.value.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp)) {
                    pendingMediaList.value.forEachIndexed { i, item ->
                        PendingMediaPreview(
                            item,
                            onPreview = if (item is PendingPastedMedia.UriMedia) OpenMediaPreviewHandler(item, i, editingMediaUri, editingMediaIndex) else null,
                            onRemove = RemovePendingMediaHandler(pendingMediaList, i),
                        )
                    }
                }
            }
            if (isRecording.value) {
                VoiceRecordingBar(recorder, isPaused, isLocked, isUploadingVoice, onVoiceSent, closeRecording)
            }
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onToggleAttachments) {
                    Icon(if (attachmentOpen) Icons.Rounded.Close else Icons.Rounded.Add, contentDescription = "Attach")
                }
                val hint = when (connectionState) {
                    WsConnectionState.CONNECTED -> stringResource(R.string.message_hint)
                    WsConnectionState.CONNECTING -> stringResource(R.string.connecting)
                    else -> stringResource(R.string.disconnected)
                }
                // A draft replaced from outside (a picked mention, an edit, a restored or sent
                // draft) puts the caret at its end; the field's own typing keeps its caret.
                var field by remember { mutableStateOf(TextFieldValue(draft, TextRange(draft.length))) }
                remember(draft) { if (draft != field.text) field = TextFieldValue(draft, TextRange(draft.length)) }
                // With enter-to-send on, the keyboard's action key sends instead of starting a
                // new line.
                OutlinedTextField(
                    value = field,
                    onValueChange = { if (it.text != field.text) onTextChange(it.text); field = it },
                    placeholder = { Text(hint) },
                    modifier = Modifier.weight(1f),
                    maxLines = 5,
                    keyboardOptions = if (enterToSend) KeyboardOptions(imeAction = ImeAction.Send) else KeyboardOptions.Default,
                    keyboardActions = KeyboardActions(onSend = { if (draft.isNotBlank()) onSend() }),
                )
                when {
                    pendingMediaList.value.isNotEmpty() -> Button(
                        onClick = {
                            isUploadingPending.value = true
                            val toSend = pendingMediaList.value
                            pendingMediaList.value = emptyList()
                            scope.launch {
                                PendingMediaSender(toSend, context, onGifSent, onImageSent, onDocumentSent, isUploadingPending).sendAll()
                            }
                        },
                        enabled = !isUploadingPending.value,
                    ) { SendButtonContent(pendingMediaList)(this) }
                    draft.isBlank() && editingMessage == null -> MicButton(hasMicPermission, onRequestMic) { pressed ->
                        // A press starts recording; its release sends unless the lock was turned on.
                        if (pressed) {
                            if (recorder.start()) { isLocked.value = false; isRecording.value = true }
                        } else if (isRecording.value && !isLocked.value) {
                            scope.launch { finishVoiceNote(recorder, isUploadingVoice, onVoiceSent, context, closeRecording) }
                        }
                    }
                    else -> IconButton(onClick = onSend, enabled = draft.isNotBlank()) {
                        Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = stringResource(R.string.send))
                    }
                }
            }
        }
    }
    if (editingMediaIndex.value >= 0) {
        MediaPreviewDialog(editingMediaUri.value, onRemove = RemovePendingMediaHandler(pendingMediaList, editingMediaIndex.value)) {
            editingMediaIndex.value = -1
        }
    }
}

/** One banner above the field: a label, one line of the message and a close button. */
@Composable
private fun InputBanner(label: String, text: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = "Cancel $label") }
    }
}
