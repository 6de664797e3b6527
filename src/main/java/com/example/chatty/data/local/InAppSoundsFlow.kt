/*
 * Wraps an upstream Preferences flow so collectors receive Booleans; every collect call
 * resubscribes upstream through a fresh InAppSoundsCollector around the given collector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InAppSoundsFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: AppPrefs
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(InAppSoundsCollector(collector, prefs))
    }
}
