/*
 * Stores a last-read time string under a caller-supplied key inside a preferences edit.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Stores the last-read time [timeIso] under [key].
 */
internal class SetLastReadTimeAction(
    private val key: Preferences.Key<String>,
    private val timeIso: String
) {
    /**
     * This always overwrites the entry and never removes it; the string is stored without any
     * format check.
     */
    suspend operator fun invoke(prefs: MutablePreferences) { prefs[key] = timeIso }
}
