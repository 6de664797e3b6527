/*
 * Renders one settings card whose four rows start account actions without doing the work
 * themselves. The photo row launches the system picker limited to images, and the picked Uri goes
 * to whatever callback the launcher was registered with. The Special ID row reads the shared
 * current-user state to show and copy the ID. The password and delete rows only set shared boolean
 * states that the owner observes. Every launcher, state and repository arrives through the
 * constructor, so this card and the composables it calls share one meState. The function
 * SettingsSectionItem below is the appearance item, which wraps SettingsSectionContent in its card.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.local.AppPrefs
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.ui.theme.ChattyCoralAccent
import com.example.chatty.ui.theme.ChattyGradientEnd
import com.example.chatty.ui.theme.ChattyGradientStart
import com.example.chatty.ui.theme.ChattyStylePalette
import kotlinx.coroutines.CoroutineScope

internal class SettingsAccountItem(
    private val avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val meState: MutableState<UserDto?>,
    private val scope: CoroutineScope,
    private val chatRepo: ChatRepository,
    private val showChangePasswordDialogState: MutableState<Boolean>,
    private val showDeleteAccountDialogState: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on LazyItemScope so that it can only be called from inside a lazy
     * list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        SettingsSectionCard {
            SettingsItem(
                icon = Icons.Default.PhotoCamera,
                title = "Change Profile Photo",
                subtitle = "Upload a new avatar",
                tint = ChattyGradientStart,
                onClick = {
                    avatarPicker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
            )
            SettingsItem(
                icon = Icons.Default.Badge,
                title = "Special ID",
                subtitle = meState.value?.specialId ?: "Tap to copy",
                tint = ChattyGradientEnd,
                trailing = { SpecialIdTrailing(scope, chatRepo, context, meState) },
                onClick = {
                    meState.value?.specialId?.let { id ->
                        clipboard.setText(AnnotatedString(id))
                        // The toast repeats the copied ID so the user can check what was put on
                        // the clipboard.
                        Toast.makeText(context, "Special ID copied: $id", Toast.LENGTH_SHORT).show()
                    }
                },
            )
            // This row only sets the flag to true and never clears it.
            SettingsItem(
                icon = Icons.Default.LockReset,
                title = "Change Password",
                subtitle = "Update your login password",
                tint = ChattyCoralAccent,
                onClick = {
                    showChangePasswordDialogState.value = true
                },
            )
            // Deletion is not started here; the click only raises the confirmation flag.
            SettingsItem(
                icon = Icons.Default.DeleteForever,
                title = "Delete Account",
                subtitle = "Permanently remove your account",
                tint = MaterialTheme.colorScheme.error,
                onClick = {
                    showDeleteAccountDialogState.value = true
                },
            )
        }
    }
}

/**
 * Places the settings section inside a card within one lazy list item. Every dependency and state
 * holder passes unchanged to SettingsSectionContent, so this wrapper holds no state or logic of
 * its own.
 * As a LazyItemScope extension, it can only be called from inside a lazy list item's content.
 */
@Composable
internal fun LazyItemScope.SettingsSectionItem(
    themeMode: State<String>,
    scope: CoroutineScope,
    prefs: AppPrefs,
    chatRepo: ChatRepository,
    context: Context,
    palette: ChattyStylePalette,
    designStyle: State<String>,
    defaultWallpaper: State<String?>,
    showWallpaperDialog: MutableState<Boolean>,
    fontSizeScale: State<Float>,
    enterToSend: State<Boolean>,
    autoSaveMedia: State<Boolean>
) {
    SettingsSectionCard {
        // Values arrive as State holders rather than plain values, so they are read inside the
        // content. Because showWallpaperDialog is a MutableState, the content can change it and
        // the caller sees the change.
        SettingsSectionContent(
            themeMode = themeMode,
            scope = scope,
            prefs = prefs,
            chatRepo = chatRepo,
            context = context,
            palette = palette,
            designStyle = designStyle,
            defaultWallpaper = defaultWallpaper,
            showWallpaperDialog = showWallpaperDialog,
            fontSizeScale = fontSizeScale,
            enterToSend = enterToSend,
            autoSaveMedia = autoSaveMedia
        )
    }
}
