/*
 * Transfer object pairing a user id with that user's public key, mapped from snake_case JSON.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When identity_key or updated_at is absent from the JSON, it decodes to null through the
 * defaults.
 */
@Serializable
data class E2EEKeyDto(
    @SerialName("user_id")      val userId: String,
    @SerialName("public_key")   val publicKey: String,
    @SerialName("identity_key") val identityKey: String? = null,
    @SerialName("updated_at")   val updatedAt: String? = null
)
