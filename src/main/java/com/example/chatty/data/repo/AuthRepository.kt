/*
 * Wraps ApiService calls for account actions (registration, login, profile, password, avatar,
 * blocking, deletion and version lookup) and keeps the stored token and user id in step with them.
 * Login saves the access token through AuthManager, then fetches the current user and pushes its
 * id to the shared container's app preferences and WebSocket client. me() repeats that sync, and
 * logout clears both. Most methods pass results and exceptions straight through from the API,
 * while the local sync steps are best-effort.
 */
package com.example.chatty.data.repo

import com.example.chatty.container
import com.example.chatty.data.api.ApiService
import com.example.chatty.data.api.AppLatestDto
import com.example.chatty.data.api.DeleteAccountRequest
import com.example.chatty.data.api.LoginRequest
import com.example.chatty.data.api.PasswordChangeRequest
import com.example.chatty.data.api.PasswordResetBody
import com.example.chatty.data.api.RegisterRequest
import com.example.chatty.data.api.TokenResponse
import com.example.chatty.data.api.UserDto
import com.example.chatty.data.api.UserUpdateMeRequest
import com.example.chatty.data.auth.AuthManager
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class AuthRepository(
    private val api: ApiService,
    private val auth: AuthManager,
) {
    suspend fun register(username: String, displayName: String, password: String) =
        api.register(RegisterRequest(username, displayName, password))

    suspend fun login(username: String, password: String): TokenResponse {
        val resp = api.login(LoginRequest(username, password))
        // The token is saved before /me is tried, and any failure of api.login throws before
        // anything is stored.
        auth.save(resp.accessToken)
        // After login, fetch /me to get the current user and persist locally
        runCatching {
            val me = api.me()
            container.appPrefs.setUserId(me.id)
            // Notify WebSocket client of the current user
            container.webSocketClient.currentUserId = me.id
        }
        return resp
    }

    suspend fun me(): UserDto {
        // Unlike in login, a failing /me throws to the caller; only the persistence and WebSocket
        // updates are best-effort.
        val me = api.me()
        // Ensure persisted id is up-to-date and also report it to the WS client
        runCatching {
            container.appPrefs.setUserId(me.id)
            container.webSocketClient.currentUserId = me.id
        }
        return me
    }

    suspend fun resetPassword(username: String, newPass: String, specialId: String): Result<Unit> =
        runCatching {
            api.resetPassword(PasswordResetBody(username, newPass, specialId))
        }

    // Simple local logout: remove token and clear cached user id
    suspend fun logout() {
        // The token is cleared outside runCatching, so its failure propagates and the id reset
        // below is skipped.
        auth.clear()
        runCatching {
            // Clear any cached current user id
            container.appPrefs.setUserId(null)
            // Notify WS client about logout (no current user)
            container.webSocketClient.currentUserId = null
        }
    }

    suspend fun updateMe(request: UserUpdateMeRequest): UserDto = api.updateMe(request)

    suspend fun uploadMyAvatar(file: File, mimeType: String = "image/jpeg"): UserDto {
        // An unparseable mimeType gives null here, so the part is sent without a content type.
        val mediaType = mimeType.toMediaTypeOrNull()
        val body = file.asRequestBody(mediaType)
        // The form field is always named "file", and the upload uses the local file's name.
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        return api.uploadMyAvatar(part)
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): Map<String, String> =
        api.changeMyPassword(PasswordChangeRequest(currentPassword, newPassword))

    suspend fun deleteAccount(password: String? = null, confirm: String? = null) =
        api.deleteMyAccount(DeleteAccountRequest(password, confirm))

    suspend fun listBlockedUsers(): List<UserDto> = api.listBlockedUsers()
    suspend fun blockUser(userId: String) = api.blockUser(userId)
    suspend fun unblockUser(userId: String) = api.unblockUser(userId)

    suspend fun getLatestAppVersion(): AppLatestDto = api.getLatestAppVersion()
}
