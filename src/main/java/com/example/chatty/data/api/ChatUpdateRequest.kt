/*
 * Request body for changing a chat's title, description and admin-only permission flags, where
 * every field defaults to null.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatUpdateRequest(
    val title: String? = null,
    val description: String? = null,
    @SerialName("only_admins_edit_info") val onlyAdminsEditInfo: Boolean? = null,
    @SerialName("only_admins_send") val onlyAdminsSend: Boolean? = null,
    @SerialName("only_admins_add_members") val onlyAdminsAddMembers: Boolean? = null
)
