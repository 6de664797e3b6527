/*
 * The screens before sign-in, driven by AuthViewModel: login (with remember-credentials and a
 * password-reset dialog), register, and the page shown while an account awaits admin approval.
 * Each screen reports its outcome through the callbacks NavGraph passes and then clears it in the
 * view model, so returning to the screen does not repeat it.
 */
package com.example.chatty.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.chatty.R

/**
 * Navigation happens only in the effect below, which reacts when the view model changes
 * loginSuccess or pendingUser, not when the button is tapped.
 */
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    onNeedApproval: () -> Unit,
    onGoRegister: () -> Unit,
    vm: AuthViewModel = viewModel(),
) {
    val state by vm.state.collectAsState()
    // Held by remember alone, so recreating the activity closes the dialog.
    var showReset by remember { mutableStateOf(false) }

    // A pending account is reported before a plain success, since register sets both.
    LaunchedEffect(state.loginSuccess, state.pendingUser) {
        // pendingUser alone opens the approval page; loginSuccess does not need to be set.
        if (state.pendingUser != null) {
            vm.resetSuccess()
            onNeedApproval()
        } else if (state.loginSuccess) {
            // Reached only when there is no pending user.
            vm.resetSuccess()
            onLoggedIn()
        }
    }

    AuthPage(stringResource(R.string.login)) {
        // Each keystroke goes straight to the view model, so the typed values live as long as the
        // view model does, not the composition.
        AuthField(state.username, vm::onUsernameChange, stringResource(R.string.username))
        AuthField(state.password, vm::onPasswordChange, stringResource(R.string.password), password = true)
        // The whole row is one toggleable target with the checkbox role. The Checkbox gets a null
        // onCheckedChange, so it does not handle the tap a second time.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().toggleable(state.rememberCredentials, role = Role.Checkbox, onValueChange = vm::onRememberChange),
        ) {
            Checkbox(checked = state.rememberCredentials, onCheckedChange = null)
            Text("Remember me", style = MaterialTheme.typography.bodyMedium)
        }
        AuthError(state)
        // The button is disabled while isLoading is true, so repeated taps cannot start a second
        // login before the first one answers.
        AuthButton(stringResource(R.string.login), state.isLoading, vm::login)
        TextButton(onClick = { showReset = true }) { Text("Forgot password?") }
        TextButton(onClick = onGoRegister) { Text(stringResource(R.string.no_account)) }
    }

    // The dialog takes the login form's username as it is when the dialog opens. Later edits in
    // the login form do not reach it, because the dialog keeps its own copy.
    if (showReset) PasswordResetDialog(vm, state.username) { showReset = false }
}

/** Sets a new password for an account identified by its username and special ID. */
@Composable
private fun PasswordResetDialog(vm: AuthViewModel, initialUsername: String, onDismiss: () -> Unit) {
    // Seeded once from initialUsername; edits here stay in the dialog and never change the login
    // form.
    var username by remember { mutableStateOf(initialUsername) }
    var specialId by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Null shows no message. Each reply replaces the previous message.
    var result by remember { mutableStateOf<String?>(null) }
    // busy is true from the tap until the callback runs, which keeps Reset disabled during a
    // request.
    var busy by remember { mutableStateOf(false) }
    // Reset stays disabled while any of the three fields is blank. Closing the dialog removes it
    // from composition, so reopening it starts with empty special ID and password fields.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Reset password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AuthField(username, { username = it }, "Account username")
                AuthField(specialId, { specialId = it }, "Special ID")
                AuthField(newPassword, { newPassword = it }, "New password", password = true)
                result?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && username.isNotBlank() && specialId.isNotBlank() && newPassword.isNotBlank(),
                onClick = {
                    busy = true
                    vm.resetUserPassword(username, newPassword, specialId) { ok, message ->
                        busy = false
                        // A failure shows the message from the callback, so ok = false with
                        // message "not found" reads "Reset failed: not found".
                        result = if (ok) "Password changed. You can log in with it now." else "Reset failed: $message"
                    }
                },
            ) { Text("Reset") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
fun RegisterScreen(
    onRegistered: () -> Unit,
    onGoLogin: () -> Unit,
    vm: AuthViewModel = viewModel(),
) {
    val state by vm.state.collectAsState()

    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { vm.clearFormForRegister() }
    // A new account is created pending, so success always carries the pending user.
    LaunchedEffect(state.loginSuccess, state.pendingUser) {
        // Unlike LoginScreen, both flags are required here; a success with no pending user leaves
        // this screen in place.
        if (state.loginSuccess && state.pendingUser != null) {
            vm.resetSuccess()
            onRegistered()
        }
    }

    AuthPage(stringResource(R.string.register)) {
        AuthField(state.username, vm::onUsernameChange, stringResource(R.string.username))
        AuthField(state.displayName, vm::onDisplayNameChange, stringResource(R.string.display_name))
        AuthField(state.password, vm::onPasswordChange, stringResource(R.string.password), password = true)
        AuthError(state)
        // Shares the loading lockout of the login button.
        AuthButton(stringResource(R.string.register), state.isLoading, vm::register)
        TextButton(onClick = onGoLogin) { Text(stringResource(R.string.have_account)) }
    }
}

/**
 * Stateless: it shows the given message and leaves logout to the caller.
 */
@Composable
fun PendingScreen(message: String, onLogout: () -> Unit) {
    AuthPage(stringResource(R.string.pending_title)) {
        Text(message, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Back to login") }
    }
}

/** The shared frame of the auth screens: the app name, the screen title, then its content. */
@Composable
private fun AuthPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The Box centres the form when it is shorter than the screen. safeDrawingPadding keeps the
    // form clear of the system bars and the keyboard, which matters because the activity draws
    // edge to edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The scroll comes before the padding, so the padding is inside the scrolling area and
        // moves with the content. The form can still be reached when the keyboard shrinks the
        // space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
            // The content runs in this column's scope, so its children get the same 12 dp spacing
            // and horizontal centring.
            content()
        }
    }
}

@Composable
private fun AuthField(value: String, onValueChange: (String) -> Unit, label: String, password: Boolean = false) {
    // Single line only. With password set, the text is masked and a password keyboard is
    // requested.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The view model's error: its string resource, else its plain text. */
@Composable
private fun AuthError(state: AuthUiState) {
    val error = state.errorRes?.let { stringResource(it) } ?: state.errorMessage
    // When both sources are null nothing is drawn, so the slot takes no space.
    if (error != null) {
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
private fun AuthButton(label: String, loading: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
        // While loading, a small spinner replaces the label, and the button stays disabled.
        if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        else Text(label)
    }
}
