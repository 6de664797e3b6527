/*
 * Serializable user account as the server sends it: identity, role and approval status, profile
 * fields, presence and the privacy settings that UserUpdateMeRequest changes.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val username: String,
    @SerialName("display_name") val displayName: String = "",
    val role: String = "user",
    val status: String = "active",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
    @SerialName("last_seen") val lastSeen: String? = null,
    @SerialName("special_id") val specialId: String? = null,
    @SerialName("last_seen_visibility") val lastSeenVisibility: String? = null,
    @SerialName("profile_photo_visibility") val profilePhotoVisibility: String? = null,
    @SerialName("bio_visibility") val bioVisibility: String? = null,
    @SerialName("read_receipts_enabled") val readReceiptsEnabled: Boolean = true,
    @SerialName("default_disappearing_timer") val defaultDisappearingTimer: Int = 0,
    @SerialName("is_incognito") val isIncognito: Boolean = false,
)
