/*
 * Writes or clears the app lock PIN inside a preferences edit, using the key held by the given
 * AppPrefs.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action to persist the app lock PIN. If [pin] is blank the key is removed.
 */
internal class SetAppLockPinAction(
    private val pin: String?,
    private val prefs: AppPrefs
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // A null, empty or whitespace-only PIN removes the key; any other value is stored
        // untrimmed. Here this.prefs is the AppPrefs field, while prefs is the edit.
        if (pin.isNullOrBlank()) prefs.remove(this.prefs.appLockPinKey) else prefs[this.prefs.appLockPinKey] = pin
    }
}
