/*
 * Emits one Boolean per Preferences snapshot from prefs.inAppSoundsKey; a snapshot lacking the key
 * emits true, the same as a stored true.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class InAppSoundsCollector(
    private val collector: FlowCollector<Boolean>,
    private val prefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Enabled unless the user has turned it off
        collector.emit(value[prefs.inAppSoundsKey] ?: true)
    }
}
