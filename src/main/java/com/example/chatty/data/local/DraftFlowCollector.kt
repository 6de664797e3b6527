/*
 * Forwards the value under one key to a downstream collector for every preferences snapshot it
 * receives.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow collector that extracts the draft message from preferences and emits it to the given collector.
 */
class DraftFlowCollector(
    private val collector: FlowCollector<String?>,
    private val key: Preferences.Key<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key gives null, which is emitted rather than skipped, so the downstream
        // collector sees one value per snapshot.
        collector.emit(value[key])
    }
}
