/*
 * Maps each Preferences snapshot to exactly one Boolean read from prefs.vibrationEnabledKey and
 * suspends until the downstream collector has accepted that value.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VibrationEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val prefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Enabled unless the user has turned it off
        collector.emit(value[prefs.vibrationEnabledKey] ?: true)
    }
}
