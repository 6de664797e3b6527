/*
 * Builds the app's Compose theme from two inputs: a design-style string and a light/dark flag.
 * Eight fixed Material 3 color schemes, one per style and mode, are held as private constants.
 * colorSchemeFor maps the pair to one of them and falls back to the haze pair for any style it
 * does not recognise. ChattyTheme uses either that scheme or, when asked and supported, a system
 * dynamic scheme, and it colors the status bar to match. It also publishes the style string and a
 * chattyPaletteFor palette through two static composition locals, then wraps the content in
 * MaterialTheme. Outside any ChattyTheme, readers of those locals get the haze defaults declared
 * at the top.
 */
package com.example.chatty.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** Текущий дизайн-стиль приложения, доступный через `LocalChattyDesignStyle.current`. */
val LocalChattyDesignStyle = staticCompositionLocalOf { "haze" }

/** Стилевая палитра; задаётся в [ChattyTheme] по дизайн-стилю и режиму темы. */
val LocalChattyPalette = staticCompositionLocalOf { chattyPaletteFor("haze", true) }

// --- HAZE LIGHT ---
private val hlSecondary = Color(0xFF9333EA)
/**
 * The haze light set overrides only the secondary, background, surface and surface-variant roles.
 * HazeLightColors takes every other role from the shared md_ tokens.
 */
private val hlSecondaryContainer = Color(0xFFF3E8FF)
private val hlOnSecondaryContainer = Color(0xFF3B0764)
private val hlBackground = Color(0xFFF5F7FF)
private val hlSurface = Color(0xFFFFFFFF)
private val hlSurfaceVariant = Color(0xFFE8EDFF)
private val hlOnSurfaceVariant = Color(0xFF475569)

// --- HAZE DARK ---
private val hdPrimary = Color(0xFF6366F1)
/**
 * In the same way, the haze dark set overrides only primary, secondary, the secondary container
 * pair and background. The remaining roles come from the md_dark_ tokens.
 */
private val hdSecondary = Color(0xFFA855F7)
private val hdSecondaryContainer = Color(0xFF3B1D5E)
private val hdOnSecondaryContainer = Color(0xFFF3E8FF)
private val hdBackground = Color(0xFF0E0B1A)

// --- LIQUID LIGHT ---
private val llPrimary = Color(0xFFDB2777)
/**
 * Unlike haze, the liquid, pro and coral sets give a value for every role their scheme passes
 * except error and onError, which are written inline in each scheme. Each light constant is
 * independent of its dark counterpart, so editing one mode never carries over to the other.
 */
private val llPrimaryContainer = Color(0xFFFCE7F3)
private val llOnPrimaryContainer = Color(0xFF831843)
private val llSecondary = Color(0xFF7C3AED)
private val llSecondaryContainer = Color(0xFFEDE9FE)
private val llOnSecondaryContainer = Color(0xFF4C1D95)
private val llTertiary = Color(0xFF10B981)
private val llBackground = Color(0xFFFDF2F8)
private val llOnBackground = Color(0xFF0F172A)
private val llSurface = Color(0xFFFFFFFF)
private val llOnSurface = Color(0xFF0F172A)
private val llSurfaceVariant = Color(0xFFE0E7FF)
private val llOnSurfaceVariant = Color(0xFF475569)
private val llOutline = Color(0xFFCBD5E1)
private val llOutlineVariant = Color(0xFFE2E8F0)

// --- LIQUID DARK ---
private val ldPrimary = Color(0xFFEC4899)
/**
 * The dark sets give tertiary its own onTertiary value, while every light scheme pairs tertiary
 * with white.
 */
private val ldPrimaryContainer = Color(0xFF4C1D95)
private val ldOnPrimaryContainer = Color(0xFFFCE7F3)
private val ldSecondary = Color(0xFF8B5CF6)
private val ldSecondaryContainer = Color(0xFF831843)
private val ldOnSecondaryContainer = Color(0xFFFDF2F8)
private val ldTertiary = Color(0xFF10B981)
private val ldOnTertiary = Color(0xFF022C22)
private val ldBackground = Color(0xFF0F172A)
private val ldOnBackground = Color(0xFFF8FAFC)
private val ldSurface = Color(0xFF1A1438)
private val ldOnSurface = Color(0xFFF8FAFC)
private val ldSurfaceVariant = Color(0xFF271D4D)
private val ldOnSurfaceVariant = Color(0xFFCBD5E1)
private val ldOutline = Color(0xFF4C1D95)
private val ldOutlineVariant = Color(0xFF312E81)

// --- PRO LIGHT ---
private val plPrimary = Color(0xFF2563EB)
private val plPrimaryContainer = Color(0xFFDBEAFE)
private val plOnPrimaryContainer = Color(0xFF1E3A8A)
private val plSecondary = Color(0xFF1D4ED8)
private val plSecondaryContainer = Color(0xFFEFF6FF)
private val plOnSecondaryContainer = Color(0xFF1E40AF)
private val plTertiary = Color(0xFF059669)
private val plBackground = Color(0xFFF8FAFC)
private val plOnBackground = Color(0xFF09090B)
private val plSurface = Color(0xFFFFFFFF)
private val plOnSurface = Color(0xFF09090B)
private val plSurfaceVariant = Color(0xFFF1F5F9)
private val plOnSurfaceVariant = Color(0xFF475569)
private val plOutline = Color(0xFFCBD5E1)
private val plOutlineVariant = Color(0xFFE2E8F0)

// --- PRO DARK ---
private val pdPrimary = Color(0xFF2563EB)
private val pdPrimaryContainer = Color(0xFF1E3A8A)
private val pdOnPrimaryContainer = Color(0xFFDBEAFE)
private val pdSecondary = Color(0xFF3B82F6)
private val pdSecondaryContainer = Color(0xFF172554)
private val pdOnSecondaryContainer = Color(0xFFBFDBFE)
private val pdTertiary = Color(0xFF10B981)
private val pdOnTertiary = Color(0xFF022C22)
private val pdBackground = Color(0xFF09090B)
private val pdOnBackground = Color(0xFFFAFAFA)
private val pdSurface = Color(0xFF18181B)
private val pdOnSurface = Color(0xFFFAFAFA)
private val pdSurfaceVariant = Color(0xFF27272A)
private val pdOnSurfaceVariant = Color(0xFFA1A1AA)
private val pdOutline = Color(0xFF3F3F46)
private val pdOutlineVariant = Color(0xFF27272A)

// --- CORAL LIGHT ---
private val clPrimary = Color(0xFFF43F5E)
private val clPrimaryContainer = Color(0xFFFFE4E6)
private val clOnPrimaryContainer = Color(0xFF4C0519)
private val clSecondary = Color(0xFFFB714C)
private val clSecondaryContainer = Color(0xFFFFEDD5)
private val clOnSecondaryContainer = Color(0xFF431407)
private val clTertiary = Color(0xFF10B981)
private val clBackground = Color(0xFFFFFFFF)
private val clOnBackground = Color(0xFF141519)
private val clSurface = Color(0xFFF5F5F7)
private val clOnSurface = Color(0xFF141519)
private val clSurfaceVariant = Color(0xFFFFE4DE)
private val clOnSurfaceVariant = Color(0xFF52525B)
private val clOutline = Color(0xFFE4E4E7)
private val clOutlineVariant = Color(0xFFD4D4D8)

// --- CORAL DARK ---
private val cdPrimary = Color(0xFFFB714C)
private val cdPrimaryContainer = Color(0xFF4A1D16)
private val cdOnPrimaryContainer = Color(0xFFFFEDD5)
private val cdSecondary = Color(0xFFF43F5E)
private val cdSecondaryContainer = Color(0xFF4C0519)
private val cdOnSecondaryContainer = Color(0xFFFFE4E6)
private val cdTertiary = Color(0xFF10B981)
private val cdOnTertiary = Color(0xFF022C22)
private val cdBackground = Color(0xFF141519)
private val cdOnBackground = Color(0xFFF9FAFB)
private val cdSurface = Color(0xFF1F2026)
private val cdOnSurface = Color(0xFFF9FAFB)
private val cdSurfaceVariant = Color(0xFF2B2D35)
private val cdOnSurfaceVariant = Color(0xFFA1A1AA)
private val cdOutline = Color(0xFF363842)
private val cdOutlineVariant = Color(0xFF2B2D35)

/**
 * Each role here is either a shared md_ token or an hl override. outlineVariant is md_outline with
 * alpha set to 0.6, which keeps its RGB and draws at about 153 of 255 opacity over whatever lies
 * beneath. Roles not passed, such as tertiaryContainer or the inverse colors, keep the Material
 * baseline defaults of lightColorScheme.
 */
private val HazeLightColors = lightColorScheme(
    primary = md_primary,
    onPrimary = md_onPrimary,
    primaryContainer = md_primaryContainer,
    onPrimaryContainer = md_onPrimaryContainer,
    secondary = hlSecondary,
    onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = hlSecondaryContainer,
    onSecondaryContainer = hlOnSecondaryContainer,
    tertiary = md_tertiary,
    onTertiary = md_onTertiary,
    background = hlBackground,
    onBackground = md_onBackground,
    surface = hlSurface,
    onSurface = md_onSurface,
    surfaceVariant = hlSurfaceVariant,
    onSurfaceVariant = hlOnSurfaceVariant,
    error = md_error,
    onError = md_onError,
    outline = md_outline,
    outlineVariant = md_outline.copy(alpha = 0.6f),
)

/**
 * Built like HazeLightColors but on darkColorScheme, so any role not passed falls back to the
 * Material dark baseline. outlineVariant is again the outline token at 0.6 alpha.
 */
private val HazeDarkColors = darkColorScheme(
    primary = hdPrimary,
    onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = md_dark_primaryContainer,
    onPrimaryContainer = md_dark_onPrimaryContainer,
    secondary = hdSecondary,
    onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = hdSecondaryContainer,
    onSecondaryContainer = hdOnSecondaryContainer,
    tertiary = md_dark_tertiary,
    onTertiary = md_dark_onTertiary,
    background = hdBackground,
    onBackground = md_dark_onBackground,
    surface = md_dark_surface,
    onSurface = md_dark_onSurface,
    surfaceVariant = md_dark_surfaceVariant,
    onSurfaceVariant = md_dark_onSurfaceVariant,
    error = md_dark_error,
    onError = md_dark_onError,
    outline = md_dark_outline,
    outlineVariant = md_dark_outline.copy(alpha = 0.6f),
)


/**
 * From here on, each scheme passes the same twenty roles explicitly, grouped two per line. As with
 * haze, unlisted roles still come from the lightColorScheme or darkColorScheme defaults.
 */
private val LiquidLightColors = lightColorScheme(
    primary = llPrimary, onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = llPrimaryContainer, onPrimaryContainer = llOnPrimaryContainer,
    secondary = llSecondary, onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = llSecondaryContainer, onSecondaryContainer = llOnSecondaryContainer,
    tertiary = llTertiary, onTertiary = androidx.compose.ui.graphics.Color.White,
    background = llBackground, onBackground = llOnBackground,
    surface = llSurface, onSurface = llOnSurface,
    surfaceVariant = llSurfaceVariant, onSurfaceVariant = llOnSurfaceVariant,
    error = Color(0xFFEF4444), onError = androidx.compose.ui.graphics.Color.White,
    outline = llOutline, outlineVariant = llOutlineVariant,
)

/**
 * All three non-haze dark schemes share one inline error and onError pair, while the light schemes
 * give onError white.
 */
private val LiquidDarkColors = darkColorScheme(
    primary = ldPrimary, onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = ldPrimaryContainer, onPrimaryContainer = ldOnPrimaryContainer,
    secondary = ldSecondary, onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = ldSecondaryContainer, onSecondaryContainer = ldOnSecondaryContainer,
    tertiary = ldTertiary, onTertiary = ldOnTertiary,
    background = ldBackground, onBackground = ldOnBackground,
    surface = ldSurface, onSurface = ldOnSurface,
    surfaceVariant = ldSurfaceVariant, onSurfaceVariant = ldOnSurfaceVariant,
    error = Color(0xFFF87171), onError = Color(0xFF450A0A),
    outline = ldOutline, outlineVariant = ldOutlineVariant,
)

private val ProLightColors = lightColorScheme(
    primary = plPrimary, onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = plPrimaryContainer, onPrimaryContainer = plOnPrimaryContainer,
    secondary = plSecondary, onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = plSecondaryContainer, onSecondaryContainer = plOnSecondaryContainer,
    tertiary = plTertiary, onTertiary = androidx.compose.ui.graphics.Color.White,
    background = plBackground, onBackground = plOnBackground,
    surface = plSurface, onSurface = plOnSurface,
    surfaceVariant = plSurfaceVariant, onSurfaceVariant = plOnSurfaceVariant,
    error = Color(0xFFDC2626), onError = androidx.compose.ui.graphics.Color.White,
    outline = plOutline, outlineVariant = plOutlineVariant,
)

/**
 * pdPrimary holds the same value as plPrimary, so only the containers, surfaces and outlines
 * change between pro modes.
 */
private val ProDarkColors = darkColorScheme(
    primary = pdPrimary, onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = pdPrimaryContainer, onPrimaryContainer = pdOnPrimaryContainer,
    secondary = pdSecondary, onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = pdSecondaryContainer, onSecondaryContainer = pdOnSecondaryContainer,
    tertiary = pdTertiary, onTertiary = pdOnTertiary,
    background = pdBackground, onBackground = pdOnBackground,
    surface = pdSurface, onSurface = pdOnSurface,
    surfaceVariant = pdSurfaceVariant, onSurfaceVariant = pdOnSurfaceVariant,
    error = Color(0xFFF87171), onError = Color(0xFF450A0A),
    outline = pdOutline, outlineVariant = pdOutlineVariant,
)

private val CoralLightColors = lightColorScheme(
    primary = clPrimary, onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = clPrimaryContainer, onPrimaryContainer = clOnPrimaryContainer,
    secondary = clSecondary, onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = clSecondaryContainer, onSecondaryContainer = clOnSecondaryContainer,
    tertiary = clTertiary, onTertiary = androidx.compose.ui.graphics.Color.White,
    background = clBackground, onBackground = clOnBackground,
    surface = clSurface, onSurface = clOnSurface,
    surfaceVariant = clSurfaceVariant, onSurfaceVariant = clOnSurfaceVariant,
    error = Color(0xFFEF4444), onError = androidx.compose.ui.graphics.Color.White,
    outline = clOutline, outlineVariant = clOutlineVariant,
)

/**
 * Coral dark swaps the light set's accents: cdPrimary equals clSecondary and cdSecondary equals
 * clPrimary.
 */
private val CoralDarkColors = darkColorScheme(
    primary = cdPrimary, onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = cdPrimaryContainer, onPrimaryContainer = cdOnPrimaryContainer,
    secondary = cdSecondary, onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = cdSecondaryContainer, onSecondaryContainer = cdOnSecondaryContainer,
    tertiary = cdTertiary, onTertiary = cdOnTertiary,
    background = cdBackground, onBackground = cdOnBackground,
    surface = cdSurface, onSurface = cdOnSurface,
    surfaceVariant = cdSurfaceVariant, onSurfaceVariant = cdOnSurfaceVariant,
    error = Color(0xFFF87171), onError = Color(0xFF450A0A),
    outline = cdOutline, outlineVariant = cdOutlineVariant,
)

/** Возвращает M3 ColorScheme для выбранного стиля и режима темы. */
fun colorSchemeFor(designStyle: String, darkTheme: Boolean): ColorScheme = when (designStyle) {
    "liquid" -> if (darkTheme) LiquidDarkColors else LiquidLightColors
    "pro"    -> if (darkTheme) ProDarkColors    else ProLightColors
    "coral"  -> if (darkTheme) CoralDarkColors  else CoralLightColors
    else     -> if (darkTheme) HazeDarkColors   else HazeLightColors   // "haze" default
}

/**
 * darkTheme defaults to the system setting, and dynamicColor is off unless a caller turns it on.
 * For example, ChattyTheme(designStyle = "pro") on a device in dark mode gets ProDarkColors and
 * the pro dark palette, and its status bar is set to light icons.
 */
@Composable
fun ChattyTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    designStyle: String = "haze",
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Dynamic color is used only when it is requested and the device runs API 31 (S) or later.
    // Otherwise the flag is ignored and the style's fixed scheme is used. An unknown style such as
    // "neon" lands on the haze pair through the else branch of colorSchemeFor.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The dynamic schemes come from the device's system colors, so designStyle has no
            // effect on the ColorScheme in this branch.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        else -> colorSchemeFor(designStyle, darkTheme)
    }

    // The palette is always chosen by designStyle and darkTheme, even when a dynamic ColorScheme
    // was picked above. In that case, readers of LocalChattyPalette keep the style's colors while
    // Material components follow the dynamic scheme.
    val chattyPalette = chattyPaletteFor(designStyle, darkTheme)

    val view = LocalView.current
    // isInEditMode is true in the layout preview, where there is no Activity window to change, so
    // the cast below is reached only at runtime.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition of ChattyTheme, so a change of
        // darkTheme, style or dynamic scheme re-applies the status bar settings without needing a
        // separate key.
        SideEffect {
            val window = (view.context as Activity).window
            // The status bar takes the chosen scheme's background as an ARGB int, so with dynamic
            // color it follows the dynamic background.
            window.statusBarColor = colorScheme.background.toArgb()
            // Light status-bar appearance means dark icons. The setting is keyed to darkTheme, not
            // to the background value, so a light theme always requests dark icons.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    // Static locals do not track individual reads, so a new style or palette recomposes the whole
    // content subtree. LocalChattyDesignStyle carries the raw string, so readers see "neon" even
    // though the colors fell back to haze. LocalContentColor is set to onBackground for anything
    // drawn before a Surface or another component replaces it.
    CompositionLocalProvider(
        LocalChattyDesignStyle provides designStyle,
        LocalChattyPalette provides chattyPalette,
        LocalContentColor provides colorScheme.onBackground,
    ) {
        // MaterialTheme is nested inside the provider, so content sees both the Chatty locals and
        // the Material theme. Typography comes from AppTypography, and shapes stay at
        // MaterialTheme's default.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = AppTypography,
            content = content
        )
    }
}
