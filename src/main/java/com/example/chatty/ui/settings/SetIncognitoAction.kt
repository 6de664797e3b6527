/*
 * Sends the incognito flag to the server and, on success, stores the returned user as the current
 * user.
 */
package com.example.chatty.ui.settings

import androidx.compose.runtime.MutableState
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.api.UserUpdateMeRequest
import com.example.chatty.data.repo.AuthRepository

/**
 * Any failure is caught by runCatching, which leaves meState unchanged.
 */
internal class SetIncognitoAction(
    private val authRepo: AuthRepository,
    private val enabled: Boolean,
    private val meState: MutableState<UserDto?>,
) { suspend operator fun invoke() { runCatching { authRepo.updateMe(UserUpdateMeRequest(isIncognito = enabled)) }.onSuccess { meState.value = it } } }
