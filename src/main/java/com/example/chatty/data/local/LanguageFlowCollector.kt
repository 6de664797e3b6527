/*
 * Maps every preferences snapshot to the language setting and forwards it to a downstream String
 * collector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow collector that extracts the language preference from preferences and emits it to the given collector.
 */
class LanguageFlowCollector(
    private val collector: FlowCollector<String>,
    private val prefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing language key is emitted as "system", so the downstream collector never
        // receives null.
        collector.emit(value[prefs.languageKey] ?: "system")
    }
}
