/*
 * Turns a stream of preferences snapshots into a stream of the draft string stored under one key,
 * one emission per snapshot.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow that emits the draft stored under [key] for every preferences value of the upstream flow.
 */
class DraftFlow(
    private val upstream: Flow<Preferences>,
    private val key: Preferences.Key<String>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call starts its own upstream collection, and an absent key reaches the
        // collector as null.
        upstream.collect(DraftFlowCollector(collector, key))
    }
}
