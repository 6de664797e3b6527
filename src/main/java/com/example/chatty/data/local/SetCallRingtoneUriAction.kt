/*
 * Writes or clears the call ringtone URI inside a preferences edit, using the key held by the
 * given AppPrefs.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action to persist the URI for the call ringtone. If [uri] is blank the key is removed.
 */
internal class SetCallRingtoneUriAction(
    private val uri: String?,
    private val prefs: AppPrefs
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // A null, empty or whitespace-only URI removes the key, so " " clears it; any other URI is
        // stored as passed, without validation.
        if (uri.isNullOrBlank()) prefs.remove(this.prefs.callRingtoneUriKey) else prefs[this.prefs.callRingtoneUriKey] = uri
    }
}
