/*
 * Serializable request body with two optional flags, mute and save-to-gallery, each null unless
 * the caller supplies it.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatPreferencesUpdateRequest(
    @SerialName("is_muted") val isMuted: Boolean? = null,
    @SerialName("save_to_gallery") val saveToGallery: Boolean? = null
)
