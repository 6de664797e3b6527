/*
 * Passes the current and new password to the repository as typed, without trimming. Success closes
 * the dialog with a confirmation toast; any thrown error shows its message in a toast and leaves
 * the dialog open.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatty.data.repo.AuthRepository

internal suspend fun changePassword(
    repository: AuthRepository,
    currentPw: MutableState<String>,
    newPw: MutableState<String>,
    context: Context,
    showChangePasswordDialog: MutableState<Boolean>
) {
    val result = runCatching {
        repository.changePassword(currentPw.value, newPw.value)
    }

    result.onSuccess {
        showChangePasswordDialog.value = false
                    Toast.makeText(context, "Password updated", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { e ->
        Toast.makeText(context, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
