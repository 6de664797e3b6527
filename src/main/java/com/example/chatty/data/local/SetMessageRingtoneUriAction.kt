/*
 * Writes or clears the message ringtone URI inside a preferences edit, using the key held by the
 * given AppPrefs.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action used to store the message ringtone URI preference. If [uri] is blank the key is removed.
 */
internal class SetMessageRingtoneUriAction(
    private val uri: String?,
    private val prefs: AppPrefs
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // A null, empty or whitespace-only URI removes the key; any other URI is stored as passed.
        // Here this.prefs is AppPrefs, and prefs is the edit.
        if (uri.isNullOrBlank()) prefs.remove(this.prefs.messageRingtoneUriKey) else prefs[this.prefs.messageRingtoneUriKey] = uri
    }
}
