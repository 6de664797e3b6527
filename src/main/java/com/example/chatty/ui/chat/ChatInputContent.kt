/*
 * Renders the chat's bottom input area as a callable composable: either a read-only banner when
 * sending is not allowed, or the input bar, preceded in group chats by a mention suggestion popup.
 * All UI state comes in through the constructor as shared Compose state holders, so dialogs and
 * toggles opened here are read elsewhere. Each action is a lambda wrapped in remember, keyed on
 * the view model or launcher, so the input bar gets stable callbacks across recompositions.
 */
package com.example.chatty.ui.chat

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.chatty.data.api.MessageDto

/**
 * Holds no state of its own; every MutableState passed in is written here and observed by whoever
 * created it.
 */
internal class ChatInputContent(
    private val canSend: Boolean,
    private val isGroup: Boolean,
    private val vm: ChatViewModel,
    private val state: State<ChatUiState>,
    private val micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val editingMessage: MutableState<MessageDto?>,
    private val attachmentOpen: MutableState<Boolean>,
    private val showContactDialog: MutableState<Boolean>,
    private val showLocationDialog: MutableState<Boolean>,
    private val showPollDialog: MutableState<Boolean>,
    private val showEventDialog: MutableState<Boolean>,
    private val showChecklistDialog: MutableState<Boolean>,
    private val hasMicPermission: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    // When sending is disallowed the banner fully replaces the input bar; imePadding and
    // navigationBarsPadding keep it above the keyboard and system bar.
    if (!canSend) {
      Surface(
        modifier = Modifier.fillMaxWidth().imePadding().navigationBarsPadding(),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 4.dp
      ) {
        Text(
          text = "You can't send messages in this chat",
          modifier = Modifier.padding(16.dp)
        )
      }
    } else {
      if (isGroup) {
        // A mention is in progress while the text after the last '@' (at the start or after whitespace) holds no whitespace
        val lastAtIdx = state.value.draftText.lastIndexOf('@')
        // For "hi @al", lastAtIdx is 3, the preceding space qualifies, and the query is "al"; "hi
        // @al x" yields null because the query holds a space, and "a@b" yields null because '@'
        // follows a letter.
        val mentionQuery = if (lastAtIdx >= 0 && (lastAtIdx == 0 || state.value.draftText.get(lastAtIdx - 1).isWhitespace())) state.value.draftText.substring(lastAtIdx + 1).takeIf({ q -> q.none({ c -> c.isWhitespace() }) }) else null
        if (mentionQuery != null) {
          // Drops the current user, matches username or display name case-insensitively, and keeps
          // at most five results; a null chat gives no matches.
          val matches = (state.value.chat?.members ?: emptyList()).filter({ m -> m.userId != state.value.me?.id && (m.user.username.contains(mentionQuery, ignoreCase = true) || m.user.displayName.contains(mentionQuery, ignoreCase = true)) }).take(5)
          if (matches.isNotEmpty()) {
            Surface(
              modifier = Modifier.fillMaxWidth(),
              shape = RoundedCornerShape(12.dp, 12.dp, 0.dp, 0.dp),
              tonalElevation = 4.dp,
              shadowElevation = 4.dp
            ) {
              // Receives lastAtIdx, the index of the '@' being completed in the draft.
              MentionSuggestions(matches, state, lastAtIdx, vm)
            }
          }
        }
      }
      val draftText = state.value.draftText
      ChatInputBar(draftText, remember(vm) { vm::updateDraft }, remember(vm, state) {
      {
        // The current draft is sent as the edited text before the edit state and draft are
        // cleared.
        val editing = editingMessage.value
        if (editing != null) {
          vm.editMessage(editing.id, state.value.draftText)
          editingMessage.value = null
          vm.updateDraft("")
        } else {
          // With no message being edited, the submit action sends the draft as a new message.
          vm.sendText()
        }
      }
    }, remember() {
    {
      // Flips the attachment panel's visibility, whose current value is also passed into the bar
      // below.
      attachmentOpen.value = !attachmentOpen.value
    }
  }, remember(vm) { { mediaId, durationMs ->  vm.sendVoice(mediaId, durationMs) }
  }, remember(vm) { { mediaId, width, height ->  vm.sendImage(mediaId, width, height) }
  }, remember(vm) { { mediaId ->  vm.sendVideo(mediaId) }
  }, remember(vm) { { mediaId ->  vm.sendGif(mediaId) }
  }, remember(vm) { { mediaId ->  vm.sendSticker(mediaId) }
  }, remember(vm) { { mediaId, name ->  vm.sendDocument(mediaId, name) }
  }, remember() {
    {
      showContactDialog.value = true
    }
  }, remember() {
    {
      showLocationDialog.value = true
    }
  }, remember() {
    {
      showPollDialog.value = true
    }
  }, remember() {
    {
      showEventDialog.value = true
    }
  }, remember() {
    {
      showChecklistDialog.value = true
    }
  }, isGroup, attachmentOpen.value, hasMicPermission.value, remember(micLauncher) {
    {
      // Requests the record-audio permission; the result goes to the launcher's own callback.
      micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
  }, state.value.connectionState, editingMessage.value, remember(vm) {
    {
      // Cancelling an edit also empties the draft, matching what a completed edit does.
      editingMessage.value = null
      vm.updateDraft("")
    }
  }, state.value.replyingTo, remember(vm) { { vm.cancelReply() } })
    }
  }
}
