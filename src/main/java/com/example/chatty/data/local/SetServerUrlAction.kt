/*
 * Writes or clears the server URL inside a preferences edit, using the key held by the given
 * AppPrefs.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action that stores or removes the server URL preference.
 */
internal class SetServerUrlAction(
    private val value: String?,
    private val prefs: AppPrefs
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // A null or blank URL removes the key, and any other string is stored untrimmed and
        // unvalidated.
        if (value.isNullOrBlank()) prefs.remove(this.prefs.serverUrlKey) else prefs[this.prefs.serverUrlKey] = value
    }
}
