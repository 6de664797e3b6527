/*
 * Emits the value under prefs.serverUrlKey for each snapshot, or null when unset; downstream code
 * must supply any default.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ServerUrlCollector(
    private val collector: FlowCollector<String?>,
    private val prefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.serverUrlKey])
    }
}
