/*
 * Decodes user_id and a role, which stays a plain string with no fixed set of values.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberRoleChangedData(
    @SerialName("user_id") val userId: String,
    val role: String
)
