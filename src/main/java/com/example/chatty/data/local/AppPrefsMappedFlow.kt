/*
 * Adapts an untyped flow into a flow of nullable strings by casting each emitted value.
 */
package com.example.chatty.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each value of [source] to a string for [prefs]. */
class AppPrefsMappedFlow(
    private val source: Flow<Any?>,
    private val prefs: AppPrefs,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Values that are neither null nor String throw ClassCastException here.
        source.collect { value -> collector.emit(value as String?) }
    }
}
