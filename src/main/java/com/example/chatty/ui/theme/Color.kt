/*
 * Holds fixed light, dark, chat-bubble and gradient color constants, plus chattyPaletteFor, which
 * maps a style name and a dark-theme flag to a ChattyStylePalette. chattyPaletteFor never reads
 * the named vals. It repeats some of their hex values inline, so editing a named val leaves the
 * style palettes unchanged.
 */
package com.example.chatty.ui.theme

import androidx.compose.ui.graphics.Color

// Light mode palette
val md_primary           = Color(0xFF4F46E5)
/**
 * Color(0xFF...) takes a 32-bit ARGB value, so the leading FF makes every constant here fully
 * opaque; translucency appears only through copy(alpha = ...) in chattyPaletteFor.
 */
val md_onPrimary         = Color(0xFFFFFFFF)
val md_primaryContainer  = Color(0xFFE8EAFE)
val md_onPrimaryContainer= Color(0xFF1E1B4B)

/**
 * md_secondary equals ChattyCoralAccent, and md_tertiary equals ChattyOnlineGreen and
 * md_dark_tertiary, but each is a separate literal, so changing one does not change the others.
 */
val md_secondary         = Color(0xFFFF6B4A)
val md_onSecondary       = Color(0xFFFFFFFF)
val md_secondaryContainer= Color(0xFFFFEDE8)
val md_onSecondaryContainer = Color(0xFF431407)

val md_tertiary          = Color(0xFF10B981)
val md_onTertiary        = Color(0xFFFFFFFF)

val md_background        = Color(0xFFF5F7FF)
val md_onBackground      = Color(0xFF111827)

val md_surface           = Color(0xFFFFFFFF)
val md_onSurface         = Color(0xFF111827)
val md_surfaceVariant    = Color(0xFFEEF2FA)
val md_onSurfaceVariant  = Color(0xFF475569)
val md_outline           = Color(0xFFD5DCEB)

val md_error             = Color(0xFFEF4444)
val md_onError           = Color(0xFFFFFFFF)

// Chat bubble colors
val md_bubbleOutgoing    = Color(0xFF6366F1)
val md_onBubbleOutgoing  = Color(0xFFFFFFFF)
val md_bubbleIncoming    = Color(0xFFFFFFFF)
val md_onBubbleIncoming  = Color(0xFF111827)
val md_bubbleVoicePlayed = Color(0xFFA5B4FC)

// Dark mode palette
val md_dark_primary        = Color(0xFF6366F1)
val md_dark_onPrimary      = Color(0xFFFFFFFF)
val md_dark_primaryContainer   = Color(0xFF2B2152)
val md_dark_onPrimaryContainer = Color(0xFFE9E4FF)
val md_dark_secondary      = Color(0xFFA855F7)
val md_dark_onSecondary    = Color(0xFFFFFFFF)
val md_dark_secondaryContainer = Color(0xFF3A1D24)
val md_dark_onSecondaryContainer = Color(0xFFFFDAD2)
val md_dark_tertiary       = Color(0xFF10B981)
val md_dark_onTertiary     = Color(0xFF022C22)
val md_dark_background     = Color(0xFF0E0B1A)
val md_dark_onBackground   = Color(0xFFF4F2FF)
val md_dark_surface        = Color(0xFF161224)
val md_dark_onSurface      = Color(0xFFF4F2FF)
val md_dark_surfaceVariant = Color(0xFF211B36)
val md_dark_onSurfaceVariant = Color(0xFFB6AFD4)
val md_dark_outline        = Color(0xFF322A4D)
val md_dark_error          = Color(0xFFF87171)
val md_dark_onError        = Color(0xFF450A0A)
val md_dark_bubbleOutgoing = Color(0xFF6366F1)
val md_dark_onBubbleOutgoing = Color(0xFFFFFFFF)
val md_dark_bubbleIncoming = Color(0xFF1A152B)
val md_dark_onBubbleIncoming = Color(0xFFF4F2FF)

// Gradient colors
val ChattyGradientStart  = Color(0xFF6366F1)
/**
 * ChattyGradientStart and ChattyGradientEnd repeat the first two colors of the haze branch in
 * chattyPaletteFor.
 */
val ChattyGradientMid    = Color(0xFF7C5CFF)
val ChattyGradientEnd    = Color(0xFFA855F7)

val ChattyCoralAccent    = Color(0xFFFF6B4A)
val ChattyOnlineGreen    = Color(0xFF10B981)

// Unknown styles fall back to the "haze" palette.
fun chattyPaletteFor(style: String, darkTheme: Boolean): ChattyStylePalette {
    // Matching is exact and case-sensitive, so "Pro" or any unlisted name, including "haze"
    // itself, falls to else. That branch stores the literal "haze" rather than the given style, so
    // chattyPaletteFor("Pro", true) returns a palette whose style is "haze". Arguments are
    // positional: style, darkTheme, three colors whose first and third are always equal, two
    // theme-dependent colors, a Boolean that is true only for liquid and haze, and a list of
    // colors.
    return when (style) {
        "liquid" -> ChattyStylePalette(
            style,
            darkTheme,
            Color(0xFFEC4899),
            Color(0xFF8B5CF6),
            Color(0xFFEC4899),
            if (darkTheme) Color(0xFF6D28D9).copy(alpha = 0.45f) else Color(0xFFDB2777).copy(alpha = 0.25f),
            if (darkTheme) Color(0xFF1A1438).copy(alpha = 0.72f) else Color(0xFFFFFFFF).copy(alpha = 0.78f),
            true,
            if (darkTheme) {
                // Liquid is the only style whose list has three entries; the others have two.
                listOf(Color(0xFF4C1D95), Color(0xFF0F172A), Color(0xFF831843))
            } else {
                listOf(Color(0xFFE0E7FF), Color(0xFFFDF2F8), Color(0xFFF5F3FF))
            }
        )
        "pro" -> ChattyStylePalette(
            style,
            darkTheme,
            Color(0xFF2563EB),
            Color(0xFF1D4ED8),
            Color(0xFF2563EB),
            if (darkTheme) Color(0xFF27272A) else Color(0xFFCBD5E1),
            if (darkTheme) Color(0xFF18181B) else Color(0xFFFFFFFF),
            false,
            if (darkTheme) {
                // Both entries are the same color in each mode, so this list has no variation
                // between its ends.
                listOf(Color(0xFF09090B), Color(0xFF09090B))
            } else {
                listOf(Color(0xFFF8FAFC), Color(0xFFF8FAFC))
            }
        )
        "coral" -> ChattyStylePalette(
            style,
            darkTheme,
            Color(0xFFFB714C),
            Color(0xFFF43F5E),
            Color(0xFFFB714C),
            if (darkTheme) Color(0xFF363842) else Color(0xFFE4E4E7),
            if (darkTheme) Color(0xFF1F2026).copy(alpha = 0.94f) else Color(0xFFF5F5F7).copy(alpha = 0.96f),
            false,
            if (darkTheme) {
                // Each coral list ends with the same base color as the translucent color above it,
                // before alpha 0.94 or 0.96 is applied.
                listOf(Color(0xFF141519), Color(0xFF1F2026))
            } else {
                listOf(Color(0xFFFFFFFF), Color(0xFFF5F5F7))
            }
        )
        else -> ChattyStylePalette(
            "haze",
            darkTheme,
            Color(0xFF6366F1),
            Color(0xFFA855F7),
            Color(0xFF6366F1),
            if (darkTheme) Color(0xFF322A4D).copy(alpha = 0.6f) else Color(0xFFD5DCEB),
            if (darkTheme) Color(0xFF161224).copy(alpha = 0.72f) else Color(0xFFFFFFFF).copy(alpha = 0.78f),
            true,
            if (darkTheme) {
                // These lists repeat the md_dark_background and md_background values, and the
                // colors above repeat md_dark_outline, md_outline and md_dark_surface, so those
                // vals and this branch must be edited together to stay matched.
                listOf(Color(0xFF1A1436), Color(0xFF0E0B1A))
            } else {
                listOf(Color(0xFFEEF2FF), Color(0xFFF5F7FF))
            }
        )
    }
}
