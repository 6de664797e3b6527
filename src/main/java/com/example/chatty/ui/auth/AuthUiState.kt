/*
 * What the login, register and pending screens show: the form fields, the loading flag, an error
 * as plain text or as a string resource, and the outcome (logged in, or a user awaiting approval).
 */
package com.example.chatty.ui.auth

import androidx.annotation.StringRes
import com.example.chatty.data.api.UserDto

data class AuthUiState(
    val username: String = "",
    val displayName: String = "",
    val password: String = "",
    val rememberCredentials: Boolean = false,
    val autoFillAvailable: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    @StringRes val errorRes: Int? = null,
    val loginSuccess: Boolean = false,
    val pendingUser: UserDto? = null,
)
