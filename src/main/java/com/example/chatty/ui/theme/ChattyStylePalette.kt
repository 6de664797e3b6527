package com.example.chatty.ui.theme

import androidx.compose.ui.graphics.Color

/** Derived colors that vary by style and dark/light mode. */
data class ChattyStylePalette(
    val style: String,
    val isDark: Boolean,
    val gradientStart: Color,
    val gradientEnd: Color,
    val accent: Color,
    val hairlineBorder: Color,
    val glassSurface: Color,
    val usesHaze: Boolean,
    val auroraColors: List<Color>,
) {
    /** Online status and other good news. */
    val success: Color get() = ChattyOnlineGreen
    /** Secondary text: captions and details. */
    val textSecondary: Color get() = if (isDark) md_dark_onSurfaceVariant else md_onSurfaceVariant
    /** Destructive actions. */
    val danger: Color get() = if (isDark) md_dark_error else md_error
    /** The style's background: the last aurora colour, which repeats the scheme's background. */
    val base: Color get() = auroraColors.last()
    val surface: Color get() = glassSurface
    /** Outgoing bubbles take the gradient's start colour (md_bubbleOutgoing for haze). */
    val bubbleOutgoing: Color get() = gradientStart
}
