/*
 * Renders the language row and, on tap, moves the stored language one step through a fixed cycle.
 * The label arrives precomputed from the caller, while the current code is read from appLanguage
 * only when the row is clicked.
 */
package com.example.chatty.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.chatty.data.local.AppPrefs
import com.example.chatty.ui.theme.ChattyGradientStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card content for the language section.
 */
@Composable
internal fun ColumnScope.LanguageCard(
    langLabel: String,
    appLanguage: State<String>,
    scope: CoroutineScope,
    prefs: AppPrefs
) {
    SettingsItem(
        icon = Icons.Default.Language,
        title = "Language",
        subtitle = langLabel,
        tint = ChattyGradientStart,
        onClick = { onLanguageClick(scope, appLanguage, prefs) }
    )
}

/**
 * Cycles the app language: system -> English -> Arabic -> system.
 */
private fun onLanguageClick(scope: CoroutineScope, appLanguage: State<String>, prefs: AppPrefs) {
    // Read inside the click handler, not during composition, so each step starts from the latest
    // stored value.
    val currentLang = appLanguage.value
    // Any unrecognised code, "ar" included, falls to "system", so an unexpected stored value such
    // as "fr" becomes "system" on the next tap.
    val newLang = when (currentLang) {
        "system" -> "en"
        "en" -> "ar"
        else -> "system"
    }
    // The write suspends, so it runs in the caller's scope; this handler never changes the label
    // itself.
    scope.launch {
        prefs.setLanguage(newLang)
    }
}
