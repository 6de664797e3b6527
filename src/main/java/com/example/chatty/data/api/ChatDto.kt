/*
 * Serializable chat as the server lists it: private or group, its members, the caller's own flags
 * (pinned, muted, archived, locked, unread count), group settings and the latest message.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatDto(
    val id: String,
    val type: String = "private",
    val title: String? = null,
    val description: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val members: List<ChatMemberDto> = emptyList(),
    @SerialName("is_pinned") val isPinned: Boolean = false,
    @SerialName("is_muted") val isMuted: Boolean = false,
    @SerialName("is_archived") val isArchived: Boolean = false,
    @SerialName("is_locked") val isLocked: Boolean = false,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("save_to_gallery") val saveToGallery: Boolean = false,
    val wallpaper: String? = null,
    @SerialName("theme_color") val themeColor: String? = null,
    @SerialName("only_admins_send") val onlyAdminsSend: Boolean = false,
    @SerialName("only_admins_edit_info") val onlyAdminsEditInfo: Boolean = false,
    @SerialName("only_admins_add_members") val onlyAdminsAddMembers: Boolean = false,
    @SerialName("pinned_message_id") val pinnedMessageId: String? = null,
    @SerialName("last_message") val lastMessage: MessageDto? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
