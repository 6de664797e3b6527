/*
 * The settings screen: a top bar with Back, the signed-in user's header and one card per group
 * (account, privacy, appearance and chats, sounds, data and storage, language, devices, updates,
 * logout). The cards and actions in this folder do the work; the screen owns their state, the
 * pickers' launchers and the dialogs their rows open. Logout and account deletion disconnect the
 * socket and clear the stored session before onLoggedOut.
 */
package com.example.chatty.ui.settings

import android.app.Activity
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.chatty.R
import com.example.chatty.container
import com.example.chatty.data.api.AppLatestDto
import com.example.chatty.data.api.UserDto
import com.example.chatty.ui.theme.ChattyGradientStart
import com.example.chatty.ui.theme.LocalChattyPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    // The cards' and dialogs' work resumes on the main thread, where their toasts and states belong.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val clipboard = LocalClipboardManager.current
    val prefs = container.appPrefs
    val authRepo = container.authRepository
    val chatRepo = container.chatRepository

    val me = remember { mutableStateOf<UserDto?>(null) }
    val cacheBytes = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        me.value = currentUser(authRepo)
        refreshCacheSize(this, context, cacheBytes)
    }

    val themeMode = remember { prefs.themeModeFlow.map { it ?: "system" } }.collectAsState("system")
    val designStyle = prefs.designStyleFlow.collectAsState("haze")
    val fontSizeScale = prefs.fontSizeScaleFlow.collectAsState(1f)
    val appLanguage = prefs.languageFlow.collectAsState("system")
    val defaultWallpaper = prefs.defaultWallpaperFlow.collectAsState(null)
    val enterToSend = prefs.enterToSendFlow.collectAsState(false)
    val autoSaveMedia = prefs.autoSaveMediaFlow.collectAsState(false)
    val msgRingtoneUri = prefs.messageRingtoneUriFlow.collectAsState(null)
    val callRingtoneUri = prefs.callRingtoneUriFlow.collectAsState(null)
    val vibrationEnabled = prefs.vibrationEnabledFlow.collectAsState(true)
    val reactionNotifications = prefs.reactionNotificationsFlow.collectAsState(true)
    val inAppSounds = prefs.inAppSoundsFlow.collectAsState(true)
    val autoDownloadWifi = prefs.autoDownloadWifiFlow.collectAsState(true)
    val autoDownloadMobile = prefs.autoDownloadMobileFlow.collectAsState(false)
    val lowDataCall = prefs.lowDataCallFlow.collectAsState(false)
    val appLockPin = prefs.appLockPinFlow.collectAsState(null)
    val biometricEnabled = prefs.biometricLockEnabledFlow.collectAsState(false)

    val showEditProfile = remember { mutableStateOf(false) }
    val showChangePassword = remember { mutableStateOf(false) }
    val showDeleteAccount = remember { mutableStateOf(false) }
    val pickingVisibilityFor = remember { mutableStateOf<String?>(null) }
    val showDisappearing = remember { mutableStateOf(false) }
    val showBlockedUsers = remember { mutableStateOf(false) }
    val showAppLock = remember { mutableStateOf(false) }
    val showWallpaper = remember { mutableStateOf(false) }
    val showLinkedDevices = remember { mutableStateOf(false) }
    val showUpdate = remember { mutableStateOf<AppLatestDto?>(null) }
    val showLogout = remember { mutableStateOf(false) }
    val ringtoneTarget = remember { mutableStateOf<String?>(null) }

    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { uploadAvatar(context, uri, authRepo, me) }
    }
    val wallpaperPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { prefs.setDefaultWallpaper(uri.toString()) }
    }
    // The picker answers with the chosen tone, or null for "Silent"; ringtoneTarget says which.
    val ringtoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        @Suppress("DEPRECATION")
        val picked = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString()
        when (ringtoneTarget.value) {
            "message" -> scope.launch { prefs.setMessageRingtoneUri(picked) }
            "call" -> scope.launch { prefs.setCallRingtoneUri(picked) }
        }
    }

    // The token and user id go first, then the screen leaves.
    val signOut: suspend () -> Unit = {
        container.webSocketClient.disconnect()
        authRepo.logout()
        onLoggedOut()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item { ProfileHeader(me.value, chatRepo::absoluteMediaUrl) { showEditProfile.value = true } }
            item {
                with(SettingsAccountItem(avatarPicker, clipboard, context, me, scope, chatRepo, showChangePassword, showDeleteAccount)) { Content() }
            }
            item {
                SettingsCardItem(
                    me, scope, authRepo, pickingVisibilityFor, showDisappearing, showBlockedUsers,
                    appLockPin, biometricEnabled, showAppLock,
                )(this)
            }
            item {
                SettingsSectionCard {
                    SettingsToggleItem(
                        icon = Icons.Default.VisibilityOff,
                        title = "Incognito Mode",
                        subtitle = "Hide your online status from others",
                        tint = Color(0xFF64748B),
                        checked = me.value?.isIncognito ?: false,
                    ) { scope.launch { SetIncognitoAction(authRepo, it, me)() } }
                }
            }
            item {
                SettingsSectionItem(
                    themeMode, scope, prefs, chatRepo, context, LocalChattyPalette.current, designStyle,
                    defaultWallpaper, showWallpaper, fontSizeScale, enterToSend, autoSaveMedia,
                )
            }
            item {
                SoundSettingsItems(
                    msgRingtoneUri, ringtoneLauncher, context, callRingtoneUri, scope, prefs, ringtoneTarget,
                    vibrationEnabled, reactionNotifications, inAppSounds,
                )
            }
            item { SettingsDataItem(scope, context, prefs, cacheBytes, autoDownloadWifi, autoDownloadMobile, lowDataCall) }
            item { LanguageItem(appLanguage, scope, prefs) }
            item {
                SettingsSectionCard {
                    SettingsItem(Icons.Default.Devices, "Linked Devices", "See and end your sessions", ChattyGradientStart) {
                        showLinkedDevices.value = true
                    }
                }
            }
            item { UpdateItem(scope, authRepo, context, showUpdate) }
            item {
                SettingsSectionCard {
                    SettingsItem(Icons.AutoMirrored.Filled.Logout, stringResource(R.string.logout), "Sign out of this device", MaterialTheme.colorScheme.error) {
                        showLogout.value = true
                    }
                }
                Spacer(Modifier.size(24.dp))
            }
        }
    }

    if (showEditProfile.value) EditProfileDialog(showEditProfile, me, authRepo, context, scope)
    if (showChangePassword.value) ChangePasswordDialog(showChangePassword, authRepo, context, scope)
    if (showDeleteAccount.value) DeleteAccountDialog(showDeleteAccount, authRepo, context, scope, signOut)
    VisibilityDialog(pickingVisibilityFor, me, authRepo, context, scope)
    if (showDisappearing.value) DisappearingTimerDialog(showDisappearing, me, authRepo, context, scope)
    if (showBlockedUsers.value) BlockedUsersDialog(showBlockedUsers, authRepo, context, scope)
    if (showAppLock.value) AppLockDialog(showAppLock, appLockPin.value, biometricEnabled.value, prefs, scope)
    if (showWallpaper.value) DefaultWallpaperDialog(showWallpaper, prefs, scope) {
        wallpaperPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    if (showLinkedDevices.value) LinkedDevicesSecurityDialog(onDismiss = { showLinkedDevices.value = false })
    UpdateDialog(showUpdate, context, scope)
    if (showLogout.value) LogoutDialog(showLogout, scope, signOut)
}

/** The signed-in user's avatar, names and bio; a tap opens the profile editor. */
@Composable
private fun ProfileHeader(user: UserDto?, mediaUrl: (String?) -> String?, onEdit: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onEdit).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val name = user?.displayName?.ifBlank { null } ?: user?.username.orEmpty()
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(ChattyGradientStart),
            contentAlignment = Alignment.Center,
        ) {
            val url = mediaUrl(user?.avatarUrl)
            if (url != null) AsyncImage(url, contentDescription = null, modifier = Modifier.fillMaxSize())
            else Text(name.take(1).uppercase(), color = Color.White, style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleLarge)
            if (user != null) Text("@${user.username}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            user?.bio?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
        Text("Edit", color = MaterialTheme.colorScheme.primary)
    }
}
