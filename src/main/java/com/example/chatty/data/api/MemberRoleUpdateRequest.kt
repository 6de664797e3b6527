/*
 * Serializable request body with one role string, encoded under the key role.
 */
package com.example.chatty.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MemberRoleUpdateRequest(
    val role: String,
)
