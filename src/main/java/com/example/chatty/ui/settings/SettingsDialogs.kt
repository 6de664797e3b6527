/*
 * The dialogs the settings rows open: profile edit, password change, account deletion, the
 * visibility and disappearing-timer pickers, blocked users, app lock, default wallpaper, the update
 * offer and the logout confirmation. Each one is shown while its flag is up and lowers it when
 * dismissed; the work goes through the actions beside them in this folder.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.chatty.BuildConfig
import com.example.chatty.R
import com.example.chatty.data.api.AppLatestDto
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.api.UserUpdateMeRequest
import com.example.chatty.data.local.AppPrefs
import com.example.chatty.data.repo.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialogs that take a Boolean flag never read it and only lower it, so showing them is up to the
 * caller; VisibilityDialog and UpdateDialog instead return early while their nullable state is
 * null. Text forms share FormDialog and Field. Their MutableStates are handed whole to the save
 * helpers, which read what is typed when confirm is pressed. Pickers share ChoiceDialog, which
 * closes after every pick. Server changes go through AuthRepository in the caller's scope, with
 * failures of the calls made here shown as toasts. Local choices go through AppPrefs.
 */
@Composable
private fun CancelButton(flag: MutableState<Boolean>) =
    TextButton(onClick = { flag.value = false }) { Text(stringResource(R.string.cancel)) }

/**
 * secret masks the text, digits asks for the numeric password keyboard, and multiLine lifts the
 * single-line limit; every keystroke is written back into state.
 */
@Composable
private fun Field(state: MutableState<String>, label: String, secret: Boolean = false, digits: Boolean = false, multiLine: Boolean = false) =
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = !multiLine,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (digits) KeyboardOptions(keyboardType = KeyboardType.NumberPassword) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
    )

/** A dialog of text fields whose confirm button runs [onConfirm] in [scope]. */
@Composable
private fun FormDialog(
    flag: MutableState<Boolean>,
    title: String,
    confirm: String,
    scope: CoroutineScope,
    onConfirm: suspend () -> Unit,
    fields: @Composable () -> Unit,
) {
    // Confirm only launches onConfirm and never closes the dialog, so closing after confirm is
    // left to onConfirm, as the delete and app-lock forms do. An outside dismiss and Cancel both
    // lower the flag without running anything.
    AlertDialog(
        onDismissRequest = { flag.value = false },
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { fields() } },
        confirmButton = { TextButton(onClick = { scope.launch { onConfirm() } }) { Text(confirm) } },
        dismissButton = { CancelButton(flag) },
    )
}

@Composable
internal fun EditProfileDialog(show: MutableState<Boolean>, me: MutableState<UserDto?>, authRepo: AuthRepository, context: Context, scope: CoroutineScope) {
    // These are seeded from me only when the dialog enters composition, so a later change to me
    // does not overwrite what is being typed. A missing user or field starts empty.
    val displayName = remember { mutableStateOf(me.value?.displayName.orEmpty()) }
    val bio = remember { mutableStateOf(me.value?.bio.orEmpty()) }
    FormDialog(show, "Edit Profile", "Save", scope, { saveProfile(authRepo, displayName, bio, context, me, show) }) {
        Field(displayName, stringResource(R.string.display_name))
        Field(bio, "Bio", multiLine = true)
    }
}

@Composable
internal fun ChangePasswordDialog(show: MutableState<Boolean>, authRepo: AuthRepository, context: Context, scope: CoroutineScope) {
    // Both start blank when the dialog enters composition.
    val currentPw = remember { mutableStateOf("") }
    val newPw = remember { mutableStateOf("") }
    FormDialog(show, "Change Password", "Change", scope, { changePassword(authRepo, currentPw, newPw, context, show) }) {
        Field(currentPw, "Current password", secret = true)
        Field(newPw, "New password", secret = true)
    }
}

/** Deletion asks for the password; once the server has deleted the account, [onDeleted] signs out. */
@Composable
internal fun DeleteAccountDialog(show: MutableState<Boolean>, authRepo: AuthRepository, context: Context, scope: CoroutineScope, onDeleted: suspend () -> Unit) {
    val password = remember { mutableStateOf("") }
    FormDialog(show, "Delete Account", "Delete", scope, {
        // Only a success lowers the flag, and it does so before onDeleted runs, so the dialog is
        // gone before sign-out starts. A failure leaves the dialog open with the password still
        // typed.
        runCatching { authRepo.deleteAccount(password.value) }
            .onSuccess { show.value = false; onDeleted() }
            .onFailure { Toast.makeText(context, "Failed: ${it.message}", Toast.LENGTH_SHORT).show() }
    }) {
        Text("This permanently removes your account. Enter your password to confirm.")
        Field(password, "Password", secret = true)
    }
}

/** A list of choices; picking one runs [onPick] and closes the dialog through [onDismiss]. */
@Composable
private fun <T> ChoiceDialog(title: String, options: List<Pair<T, String>>, selected: T, onDismiss: () -> Unit, onPick: (T) -> Unit) {
    // If no option equals selected, no radio button is on; the only button is Cancel, which just
    // dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                options.forEach { (value, label) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(value); onDismiss() }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the whole row takes the tap and the button only
                        // shows the state.
                        RadioButton(selected = value == selected, onClick = null)
                        Text(label, Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Sends [request] and keeps the returned user; a failure is shown in a toast. */
private fun updateMe(scope: CoroutineScope, authRepo: AuthRepository, me: MutableState<UserDto?>, context: Context, request: UserUpdateMeRequest) {
    // This returns at once. ChoiceDialog closes right after onPick, so the reply lands after the
    // dialog is gone; me is replaced only then and stays unchanged on failure.
    scope.launch {
        runCatching { authRepo.updateMe(request) }
            .onSuccess { me.value = it }
            .onFailure { Toast.makeText(context, "Failed: ${it.message}", Toast.LENGTH_SHORT).show() }
    }
}

/** [key] is the row that opened it: "last_seen", "photo" or "bio". */
@Composable
internal fun VisibilityDialog(key: MutableState<String?>, me: MutableState<UserDto?>, authRepo: AuthRepository, context: Context, scope: CoroutineScope) {
    // The key both opens the dialog and says which field it edits.
    val field = key.value ?: return
    val u = me.value
    // Any key other than "last_seen" and "photo" is treated as bio, here and in the request below.
    // An unset value or a missing user shows "everyone".
    val current = when (field) {
        "last_seen" -> u?.lastSeenVisibility
        "photo" -> u?.profilePhotoVisibility
        else -> u?.bioVisibility
    } ?: "everyone"
    // Values stay lowercase for the request, and only the labels are capitalised, so "nobody"
    // shows as "Nobody".
    val options = listOf("everyone", "contacts", "nobody").map { it to it.replaceFirstChar { c -> c.uppercase() } }
    ChoiceDialog("Who can see this", options, current, { key.value = null }) { v ->
        updateMe(scope, authRepo, me, context, when (field) {
            "last_seen" -> UserUpdateMeRequest(lastSeenVisibility = v)
            "photo" -> UserUpdateMeRequest(profilePhotoVisibility = v)
            else -> UserUpdateMeRequest(bioVisibility = v)
        })
    }
}

@Composable
internal fun DisappearingTimerDialog(show: MutableState<Boolean>, me: MutableState<UserDto?>, authRepo: AuthRepository, context: Context, scope: CoroutineScope) {
    // These values are sent as they are and labelled by formatTimerLabel.
    val options = listOf(0, 86_400, 604_800, 7_776_000).map { it to formatTimerLabel(it) }
    // With no user, or no timer set, 0 shows as selected.
    ChoiceDialog("Default Disappearing Timer", options, me.value?.defaultDisappearingTimer ?: 0, { show.value = false }) {
        updateMe(scope, authRepo, me, context, UserUpdateMeRequest(defaultDisappearingTimer = it))
    }
}

@Composable
internal fun BlockedUsersDialog(show: MutableState<Boolean>, authRepo: AuthRepository, context: Context, scope: CoroutineScope) {
    // null means still loading and shows the progress bar; an empty list instead shows the empty
    // text.
    val blocked = remember { mutableStateOf<List<UserDto>?>(null) }
    // A failed load sets an empty list so the progress bar stops, and the toast tells the error
    // apart from a truly empty list.
    suspend fun load() {
        runCatching { authRepo.listBlockedUsers() }
            .onSuccess { blocked.value = it }
            .onFailure { blocked.value = emptyList(); Toast.makeText(context, "Failed: ${it.message}", Toast.LENGTH_SHORT).show() }
    }
    // Loaded in the screen's scope, like the unblock below, so the reply is handled on the main thread.
    LaunchedEffect(Unit) { scope.launch { load() } }
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("Blocked Users") },
        text = {
            Column {
                val list = blocked.value
                when {
                    list == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    list.isEmpty() -> Text("No blocked users")
                    else -> list.forEach { u ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // A blank display name, including one of only spaces, falls back to
                            // the username.
                            Text(u.displayName.ifBlank { u.username }, Modifier.weight(1f))
                            TextButton(onClick = {
                                scope.launch {
                                    // A failed unblock is reported, but the list is reloaded
                                    // either way, so it always reflects the latest
                                    // listBlockedUsers reply.
                                    runCatching { authRepo.unblockUser(u.id) }
                                        .onFailure { Toast.makeText(context, "Failed: ${it.message}", Toast.LENGTH_SHORT).show() }
                                    load()
                                }
                            }) { Text("Unblock") }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { show.value = false }) { Text("Close") } },
    )
}

/** A blank PIN removes it; the biometric switch is stored as set. */
@Composable
internal fun AppLockDialog(show: MutableState<Boolean>, appLockPin: String?, biometricEnabled: Boolean, prefs: AppPrefs, scope: CoroutineScope) {
    // This is seeded from the stored PIN when the dialog enters composition; with no stored PIN
    // the field starts empty.
    val pin = remember { mutableStateOf(appLockPin.orEmpty()) }
    val biometric = remember { mutableStateOf(biometricEnabled) }
    FormDialog(show, "App Lock", "Save", scope, {
        // Any blank entry, such as spaces, is stored as null. The biometric flag is written after
        // the PIN, and the dialog closes only once both writes have returned.
        prefs.setAppLockPin(pin.value.ifBlank { null })
        prefs.setBiometricLockEnabled(biometric.value)
        show.value = false
    }) {
        Field(pin, "PIN (empty for none)", secret = true, digits = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Unlock with biometrics", Modifier.weight(1f))
            Switch(checked = biometric.value, onCheckedChange = { biometric.value = it })
        }
    }
}

/** None clears the default wallpaper; the gallery choice is stored as the picked image's URI. */
@Composable
internal fun DefaultWallpaperDialog(show: MutableState<Boolean>, prefs: AppPrefs, scope: CoroutineScope, onPickFromGallery: () -> Unit) {
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("Default Wallpaper") },
        text = {
            Column {
                // Clearing is launched and the dialog closes without waiting for it. The gallery
                // option closes first and then hands over to onPickFromGallery.
                TextButton(onClick = { scope.launch { prefs.setDefaultWallpaper(null) }; show.value = false }) { Text("None (Default)") }
                TextButton(onClick = { show.value = false; onPickFromGallery() }) { Text("Choose from gallery") }
            }
        },
        confirmButton = { CancelButton(show) },
    )
}

/** Offers [latest] when it is newer than this build; the confirm button downloads it. */
@Composable
internal fun UpdateDialog(showUpdateDialog: MutableState<AppLatestDto?>, context: Context, scope: CoroutineScope) {
    val latest = showUpdateDialog.value ?: return
    // These download states are only read here; they are passed to UpdateDialogConfirmButton
    // together with the flag, and nothing else in this dialog writes them.
    val downloadingUpdate = remember { mutableStateOf(false) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    val downloadProgress: MutableFloatState = remember { mutableFloatStateOf(0f) }
    // Only a strictly higher versionCode counts: 42 against this build's 41 offers the update. 41
    // against 41, or a lower code, shows the up-to-date text and no Later button.
    val hasNewer = latest.versionCode > BuildConfig.VERSION_CODE
    // An outside dismiss is ignored while a download runs. The confirm button's result is invoked
    // at once by the trailing ().
    AlertDialog(
        onDismissRequest = { if (!downloadingUpdate.value) showUpdateDialog.value = null },
        title = { Text(if (hasNewer) "Update available" else "You're up to date") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (hasNewer) "Version ${latest.versionName} (${latest.versionCode}) is available."
                    else "You have the latest version (${BuildConfig.VERSION_NAME})."
                )
                // The bar appears only while downloading and shows the fraction in
                // downloadProgress, from 0f to 1f. The error line shows whenever an error is set,
                // whether or not a download is running.
                if (downloadingUpdate.value) LinearProgressIndicator(progress = { downloadProgress.floatValue }, modifier = Modifier.fillMaxWidth())
                downloadError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            UpdateDialogConfirmButton(
                hasNewer, context, downloadingUpdate, downloadError, downloadProgress, scope, latest, showUpdateDialog
            )()
        },
        dismissButton = if (hasNewer) {
            { TextButton(onClick = { showUpdateDialog.value = null }, enabled = !downloadingUpdate.value) { Text("Later") } }
        } else null,
    )
}

@Composable
internal fun LogoutDialog(show: MutableState<Boolean>, scope: CoroutineScope, onLogout: suspend () -> Unit) {
    // Confirm lowers the flag before launching onLogout, so the dialog closes without waiting for
    // the logout to finish.
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(stringResource(R.string.logout)) },
        text = { Text(stringResource(R.string.confirm_logout)) },
        confirmButton = { TextButton(onClick = { show.value = false; scope.launch { onLogout() } }) { Text(stringResource(R.string.logout)) } },
        dismissButton = { CancelButton(show) },
    )
}
