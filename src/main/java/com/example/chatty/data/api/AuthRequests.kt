/*
 * Serializable bodies and replies of the account calls: login, register, password reset and
 * change, and the push token upload.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val username: String, val password: String)

@Serializable
data class TokenResponse(@SerialName("access_token") val accessToken: String)

@Serializable
data class RegisterRequest(
    val username: String,
    @SerialName("display_name") val displayName: String,
    val password: String,
)

@Serializable
data class PasswordResetBody(
    val username: String,
    @SerialName("new_password") val newPassword: String,
    @SerialName("special_id") val specialId: String,
)

@Serializable
data class PasswordChangeRequest(
    @SerialName("current_password") val currentPassword: String,
    @SerialName("new_password") val newPassword: String,
)

@Serializable
data class FcmTokenRequest(@SerialName("fcm_token") val fcmToken: String)
