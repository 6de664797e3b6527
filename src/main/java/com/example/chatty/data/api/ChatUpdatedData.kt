/*
 * Serializable payload for a chat update, identified by chat_id, carrying optional new settings
 * and a member role change.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except chatId defaults to null, so absent JSON keys decode to null and any of them
 * may be omitted.
 */
@Serializable
data class ChatUpdatedData(
    @SerialName("chat_id") val chatId: String,
    val title: String? = null,
    val description: String? = null,
    @SerialName("only_admins_edit_info") val onlyAdminsEditInfo: Boolean? = null,
    @SerialName("only_admins_send") val onlyAdminsSend: Boolean? = null,
    @SerialName("only_admins_add_members") val onlyAdminsAddMembers: Boolean? = null,
    @SerialName("member_role_changed") val memberRoleChanged: MemberRoleChangedData? = null,
)
