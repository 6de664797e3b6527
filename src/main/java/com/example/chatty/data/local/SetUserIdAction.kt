/*
 * Writes or clears the user id inside a preferences edit, using the key held by the given
 * AppPrefs.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the user id in the data store, or removes it when [id] is null.
 */
internal class SetUserIdAction(
    private val id: String?,
    private val prefs: AppPrefs
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // Only null removes the key. Unlike the other actions, an empty or blank id is stored as
        // it is.
        if (id == null) prefs.remove(this.prefs.userIdKey) else prefs[this.prefs.userIdKey] = id
    }
}
