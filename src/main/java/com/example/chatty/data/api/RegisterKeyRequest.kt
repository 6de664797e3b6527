/*
 * Serializable key-registration body with a required public_key string and an optional
 * identity_key that defaults to null.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterKeyRequest(
    @SerialName("public_key") val publicKey: String,
    @SerialName("identity_key") val identityKey: String? = null,
)
