/*
 * Adapts an upstream Preferences flow into a Boolean flow: each collect call subscribes upstream
 * again and wraps the downstream collector in a new SoundEnabledCollector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SoundEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: AppPrefs
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SoundEnabledCollector(collector, prefs))
    }
}
