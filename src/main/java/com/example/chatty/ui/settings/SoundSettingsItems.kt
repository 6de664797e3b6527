/*
 * Renders the sound section of settings as one card with two ringtone rows and three switches.
 * Tapping a tone row writes "message" or "call" into ringtoneTarget and then launches the system
 * ringtone picker through the shared ringtoneLauncher. The caller's result handler can read that
 * target to tell which tone the chosen sound belongs to, so the target must be set before each
 * launch. The switches keep no state of their own: each reads a State passed in and saves changes
 * through AppPrefs in a coroutine on the caller's scope.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RingVolume
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.example.chatty.data.local.AppPrefs
import com.example.chatty.ui.theme.ChattyCoralAccent
import com.example.chatty.ui.theme.ChattyGradientEnd
import com.example.chatty.ui.theme.ChattyGradientStart
import com.example.chatty.ui.theme.ChattyOnlineGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Everything shown comes from the State parameters. A tone appears only as custom or default,
 * never by its name, because the stored value is just tested against null.
 */
@Composable
internal fun SoundSettingsItems(
    msgRingtoneUri: State<String?>,
    ringtoneLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    callRingtoneUri: State<String?>,
    scope: CoroutineScope,
    prefs: AppPrefs,
    ringtoneTarget: MutableState<String?>,
    vibrationEnabled: State<Boolean>,
    reactionNotifications: State<Boolean>,
    inAppSounds: State<Boolean>,
) {
    SettingsSectionCard {
        SettingsItem(
            icon = Icons.Default.MusicNote,
            title = "Message Tone",
            subtitle = if (msgRingtoneUri.value != null) "Custom tone selected" else "Default notification sound",
            tint = ChattyGradientStart,
            onClick = {
                ringtoneTarget.value = "message"
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                    // TYPE_NOTIFICATION limits the picker to notification sounds, while the call
                    // row asks for TYPE_RINGTONE.
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Message Tone")
                    // When a custom tone is already saved, its stored string is parsed back into a
                    // Uri and passed as the existing pick, so the picker opens with it marked;
                    // when the value is null, the extra is left out.
                    msgRingtoneUri.value?.let {
                        putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(it))
                    }
                }
                // Devices without a ringtone picker throw on launch
                runCatching { ringtoneLauncher.launch(intent) }
                    .onFailure { Toast.makeText(context, "No ringtone picker available", Toast.LENGTH_SHORT).show() }
            }
        )
        // This row shares ringtoneLauncher with the message row, so the "call" value written below
        // is what sets its result apart from a message-tone result.
        SettingsItem(
            icon = Icons.Default.RingVolume,
            title = "Call Ringtone",
            subtitle = if (callRingtoneUri.value != null) "Custom ringtone selected" else "Default ringtone",
            tint = ChattyCoralAccent,
            onClick = {
                ringtoneTarget.value = "call"
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Call Ringtone")
                    callRingtoneUri.value?.let {
                        putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(it))
                    }
                }
                runCatching { ringtoneLauncher.launch(intent) }
                    .onFailure { Toast.makeText(context, "No ringtone picker available", Toast.LENGTH_SHORT).show() }
            }
        )
        SettingsToggleItem(
            icon = Icons.Default.Vibration,
            title = "Vibration",
            subtitle = "Vibrate on incoming messages and calls",
            tint = ChattyGradientEnd,
            checked = vibrationEnabled.value,
            onCheckedChange = { v -> scope.launch { setVibrationEnabled(prefs, v) } }
        )
        SettingsToggleItem(
            icon = Icons.Default.EmojiEmotions,
            title = "Reaction Notifications",
            subtitle = "Notify when someone reacts to your messages",
            tint = Color(0xFFF59E0B),
            checked = reactionNotifications.value,
            onCheckedChange = { v -> scope.launch { setReactionNotifications(prefs, v) } }
        )
        SettingsToggleItem(
            icon = Icons.Default.VolumeUp,
            title = "In-App Sounds",
            subtitle = "Play sounds for sent and received messages",
            tint = ChattyOnlineGreen,
            checked = inAppSounds.value,
            onCheckedChange = { v -> scope.launch { prefs.setInAppSounds(v) } }
        )
    }
}
