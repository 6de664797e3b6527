/*
 * Holds the login, registration and password-reset form state as one immutable AuthUiState in a
 * StateFlow, which the UI observes and changes only through the handler methods. Each network
 * action first sets isLoading, calls the auth repository in viewModelScope, and then writes either
 * a success flag or an error back into the same state. Failed HTTP calls are sorted into
 * string-resource errors by checking the status code and searching the lowercased exception
 * message and error body for keywords. Saved credentials are loaded once at startup and written
 * again after each successful login.
 */
package com.example.chatty.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.chatty.R
import com.example.chatty.container
import com.example.chatty.data.api.UserDto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    private val repo = container.authRepository
    private val prefs = container.appPrefs

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * Takes only the first emitted value of each preference flow, so later preference changes do
     * not refill the form. If remember is false, both fields start blank even when values are
     * stored.
     */
    init {
        viewModelScope.launch {
            val remember = prefs.rememberCredentialsFlow.first()
            val savedUser = prefs.savedUsernameFlow.first()
            val savedPass = prefs.savedPasswordFlow.first()
            _state.update {
                it.copy(
                    rememberCredentials = remember,
                    username = if (remember) savedUser.orEmpty() else "",
                    password = if (remember) savedPass.orEmpty() else "",
                    autoFillAvailable = remember && !savedPass.isNullOrEmpty()
                )
            }
        }
    }

    /**
     * Also clears loginSuccess and pendingUser, so a screen waiting on either flag is not
     * triggered by a previous attempt.
     */
    fun clearFormForRegister() = _state.update {
        it.copy(
            username = "",
            displayName = "",
            password = "",
            autoFillAvailable = false,
            errorMessage = null,
            loginSuccess = false,
            pendingUser = null,
            errorRes = null
        )
    }

    fun onUsernameChange(v: String) = _state.update { it.copy(username = v, errorMessage = null, errorRes = null) }
    fun onDisplayNameChange(v: String) = _state.update { it.copy(displayName = v, errorMessage = null, errorRes = null) }
    fun onPasswordChange(v: String) = _state.update { it.copy(password = v, autoFillAvailable = false, errorMessage = null, errorRes = null) }
    fun onRememberChange(v: Boolean) = _state.update { it.copy(rememberCredentials = v) }

    /** Resets a user's password on the server, identified by username and special id. */
    fun resetUserPassword(username: String, newPass: String, specialId: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            // Username and special id are trimmed, but the new password is sent exactly as typed.
            val res = repo.resetPassword(username.trim(), newPass, specialId.trim())
            res.onSuccess {
                _state.update { it.copy(isLoading = false) }
                onDone(true, null)
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, errorMessage = e.message) }
                // The callback always receives a message on failure, falling back to a fixed text
                // when the exception has none.
                onDone(false, e.message ?: "Reset failed")
            }
        }
    }

    fun login() {
        // The snapshot is taken before launching, so the remember flag saved on success is the one
        // set when login was called.
        val s = _state.value
        val u = s.username.trim()
        val p = s.password
        // Blank input is rejected locally, and no request is made.
        if (u.isBlank() || p.isBlank()) {
            _state.update { it.copy(errorRes = R.string.err_invalid_credentials) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, errorRes = null) }
            runCatching { repo.login(u, p) }
                .onSuccess {
                    // Credentials are saved on every success, and the remember flag is passed
                    // along with them.
                    prefs.saveCredentials(u, p, s.rememberCredentials)
                    _state.update { it.copy(isLoading = false, loginSuccess = true) }
                }
                .onFailure { e ->
                    val code = (e as? retrofit2.HttpException)?.code()
                    // The error body is read inside try, so a failed read becomes an empty string
                    // rather than a second exception.
                    val rawBody = try {
                        (e as? retrofit2.HttpException)?.response()?.errorBody()?.string()
                    } catch (ex: Exception) {
                        null
                    } ?: ""

                    // Lowercased view of message + body for matching
                    val combined = ((e.message ?: "") + " " + rawBody).lowercase()

                    // Branches are checked in order. For example, a 403 whose body says "account
                    // banned" is not pending, is not 401 and has no "invalid", so it reaches the
                    // banned branch. A body containing both "invalid" and "banned" shows the
                    // invalid-credentials error instead.
                    when {
                        code == 403 && (combined.contains("pending") || combined.contains("approval")) -> {
                            // Server returned pending-approval
                            _state.update {
                                // The pending user is built on the client with an empty id,
                                // because the failed response carries no user object.
                                it.copy(
                                    isLoading = false,
                                    loginSuccess = false,
                                    pendingUser = UserDto(
                                        id = "",
                                        username = u, // track by identifier client used
                                        displayName = u,
                                        role = "user",
                                        status = "pending"
                                    )
                                )
                            }
                        }

                        code == 401 || combined.contains("invalid") -> {
                            _state.update { it.copy(isLoading = false, errorRes = R.string.err_invalid_credentials) }
                        }

                        combined.contains("banned") -> {
                            _state.update { it.copy(isLoading = false, errorRes = R.string.banned_title) }
                        }

                        combined.contains("rejected") -> {
                            _state.update { it.copy(isLoading = false, errorRes = R.string.rejected_title) }
                        }

                        else -> {
                            // Any other failure, including non-HTTP exceptions where the code is
                            // null, is shown as a network error.
                            _state.update { it.copy(isLoading = false, errorRes = R.string.err_network) }
                        }
                    }
                }
        }
    }

    fun register() {
        val s = _state.value
        val u = s.username.trim()
        val dn = s.displayName.trim()
        val p = s.password
        // The display name only has to be non-blank after trimming. Failures here use errorMessage
        // text, not errorRes.
        if (u.length < 3 || dn.isBlank() || p.length < 6) {
            _state.update { it.copy(errorMessage = "Username ≥ 3 chars, password ≥ 6 chars") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, errorRes = null) }
            runCatching { repo.register(u, dn, p) }
                .onSuccess { resp ->
                    _state.update { it.copy(isLoading = false, loginSuccess = true, pendingUser = resp) }
                }
                .onFailure { e ->
                    val code = (e as? retrofit2.HttpException)?.code()
                    val body = try {
                        (e as? retrofit2.HttpException)?.response()?.errorBody()?.string()
                    } catch (ex: Exception) {
                        null
                    } ?: ""

                    val combined = ((e.message ?: "") + " " + body).lowercase()

                    when {
                        // A 409 status, or a body mentioning "already" or "taken", is shown as a
                        // taken username. Everything else counts as a network error.
                        code == 409 || combined.contains("already") || combined.contains("taken") ->
                            _state.update { it.copy(isLoading = false, errorRes = R.string.err_username_taken) }

                        else ->
                            _state.update { it.copy(isLoading = false, errorRes = R.string.err_network) }
                    }
                }
        }
    }

    /**
     * Call this after handling a success or pending result, so the same outcome is not handled
     * twice.
     */
    fun resetSuccess() = _state.update { it.copy(loginSuccess = false, pendingUser = null) }
}
