/*
 * Maps the stored language code to a display label and hands it, along with the state and prefs,
 * to LanguageCard inside a section card.
 */
package com.example.chatty.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.chatty.data.local.AppPrefs
import kotlinx.coroutines.CoroutineScope

/**
 * App language item of the settings list.
 */
@Composable
internal fun LazyItemScope.LanguageItem(
    appLanguage: State<String>,
    scope: CoroutineScope,
    prefs: AppPrefs
) {
    // Codes other than "en" and "ar", including "system", show the default label.
    val langLabel = when (appLanguage.value) {
        "en" -> "English (LTR)"
        "ar" -> "\u0627\u0644\u0639\u0631\u0628\u064a\u0629 (RTL)"
        else -> "System Default"
    }
    SettingsSectionCard {
        LanguageCard(
            langLabel = langLabel,
            appLanguage = appLanguage,
            scope = scope,
            prefs = prefs
        )
    }
}
