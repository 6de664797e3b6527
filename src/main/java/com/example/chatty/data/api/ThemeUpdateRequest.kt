/*
 * Serializable body holding an optional wallpaper and theme color.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThemeUpdateRequest(
    val wallpaper: String? = null,
    @SerialName("theme_color") val themeColor: String? = null
)
