/*
 * Turns the upstream Preferences flow into a Boolean flow; every collect call starts a new
 * upstream subscription, with a VibrationEnabledCollector translating each snapshot it receives.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VibrationEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: AppPrefs
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(VibrationEnabledCollector(collector, prefs))
    }
}
