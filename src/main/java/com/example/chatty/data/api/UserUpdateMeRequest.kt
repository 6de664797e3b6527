/*
 * Carries an optional profile and privacy settings payload that kotlinx.serialization converts to
 * and from JSON.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserUpdateMeRequest(
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("bio") val bio: String? = null,
    @SerialName("last_seen_visibility") val lastSeenVisibility: String? = null,
    @SerialName("profile_photo_visibility") val profilePhotoVisibility: String? = null,
    @SerialName("bio_visibility") val bioVisibility: String? = null,
    @SerialName("read_receipts_enabled") val readReceiptsEnabled: Boolean? = null,
    @SerialName("default_disappearing_timer") val defaultDisappearingTimer: Int? = null,
    @SerialName("is_incognito") val isIncognito: Boolean? = null,
)
