/*
 * Builds the privacy and security card of the settings screen, one row per setting, from the
 * shared user state and the app lock state. Most rows only set a MutableState owned by the caller,
 * such as the visibility picker key or a dialog flag, so the caller must watch those to open the
 * matching dialog. The read receipts toggle is the exception: it launches work on the given scope
 * through the repository. On success it reloads the user into me, which redraws the card.
 */
package com.example.chatty.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.example.chatty.data.api.UserDto
import com.example.chatty.data.repo.AuthRepository
import com.example.chatty.ui.theme.ChattyCoralAccent
import com.example.chatty.ui.theme.ChattyGradientEnd
import com.example.chatty.ui.theme.ChattyGradientStart
import com.example.chatty.ui.theme.ChattyOnlineGreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsCardItem(
    private val me: MutableState<UserDto?>,
    private val scope: CoroutineScope,
    private val authRepo: AuthRepository,
    private val pickingVisibilityFor: MutableState<String?>,
    private val showDisappearingDialog: MutableState<Boolean>,
    private val showBlockedUsersDialog: MutableState<Boolean>,
    private val appLockPin: State<String?>,
    private val biometricEnabled: State<Boolean>,
    private val showAppLockDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Read once per composition; a null user makes every row show its default.
        val u = me.value
        SettingsSectionCard {
            // A missing value falls back to "everyone", and the first letter is capitalised, so
            // "contacts" shows as "Contacts".
            SettingsItem(Icons.Default.Visibility, "Last Seen & Online", (u?.lastSeenVisibility ?: "everyone").replaceFirstChar { it.uppercase() }, ChattyOnlineGreen) { 
                // This key tells the caller which field the picker edits; the photo and bio rows
                // set "photo" and "bio".
                pickingVisibilityFor.value = "last_seen" 
            }
            SettingsItem(Icons.Default.AccountCircle, "Profile Photo Visibility", (u?.profilePhotoVisibility ?: "everyone").replaceFirstChar { it.uppercase() }, ChattyGradientStart) { 
                pickingVisibilityFor.value = "photo" 
            }
            SettingsItem(Icons.Default.Info, "Bio Visibility", (u?.bioVisibility ?: "everyone").replaceFirstChar { it.uppercase() }, Color(0xFF0EA5E9)) { 
                pickingVisibilityFor.value = "bio" 
            }
            
            SettingsToggleItem(
                icon = Icons.Default.DoneAll,
                title = "Read Receipts",
                subtitle = "Show blue ticks when you read messages",
                tint = ChattyGradientEnd,
                checked = u?.readReceiptsEnabled ?: true
            ) { 
                scope.launch { 
                    try { 
                        // The user is fetched again only when the update returns true; any
                        // exception leaves me unchanged.
                        if (updateReadReceipts(authRepo, it)) {
                            me.value = currentUser(authRepo)
                        }
                    } catch (_: Exception) {} 
                } 
            }

            // With no user or no timer set, 0 is passed to the formatter.
            val timerLabel = formatTimerLabel(u?.defaultDisappearingTimer ?: 0)
            SettingsItem(Icons.Default.Timer, "Default Disappearing Timer", timerLabel, Color(0xFFF59E0B)) { 
                showDisappearingDialog.value = true 
            }
            
            SettingsItem(Icons.Default.Block, "Blocked Users", "Manage blocked contacts", MaterialTheme.colorScheme.error) { 
                showBlockedUsersDialog.value = true 
            }

            // Either a non-blank PIN or biometrics alone counts as a lock, so a null PIN with
            // biometrics off shows "Off".
            val lockEnabled = !appLockPin.value.isNullOrBlank() || biometricEnabled.value
            SettingsItem(Icons.Default.Fingerprint, "App Lock (PIN & Biometrics)", if (lockEnabled) "Enabled" else "Off", ChattyCoralAccent) { 
                showAppLockDialog.value = true 
            }
        }
    }
}
