/*
 * Writes or clears a draft message under a caller-supplied key inside a preferences edit.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Action that either stores the provided draft message under [key] or removes it when blank.
 */
internal class SetDraftAction(
    private val draft: String?,
    private val key: Preferences.Key<String>
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // Removing a blank draft means that DraftFlow later emits null for it. For example, "  "
        // clears the entry, while " hi" is stored with its space.
        if (draft.isNullOrBlank()) prefs.remove(key) else prefs[key] = draft
    }
}
