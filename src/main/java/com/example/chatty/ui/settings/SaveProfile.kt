/*
 * Sends the edited name and bio through updateMe. On success it stores the returned user and
 * closes the edit dialog; any thrown error is shown in a toast.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.api.UserUpdateMeRequest
import com.example.chatty.data.repo.AuthRepository

internal suspend fun saveProfile(
    repository: AuthRepository,
    displayName: MutableState<String>,
    bio: MutableState<String>,
    context: Context,
    me: MutableState<UserDto?>,
    showEditProfileDialog: MutableState<Boolean>
) {
    val result = runCatching {
        val name = displayName.value.trim()
        val bioVal = bio.value.trim()
        // A blank name is sent as null, but the bio is sent trimmed even when empty, so "  "
        // becomes null for the name and "" for the bio.
        repository.updateMe(UserUpdateMeRequest(name.ifBlank { null }, bioVal))
    }

    result.onSuccess { updated ->
                    me.value = updated
                    showEditProfileDialog.value = false
                    Toast.makeText(context, "Profile saved", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { e ->
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
