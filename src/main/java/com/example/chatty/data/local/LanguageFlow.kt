/*
 * Converts a Preferences flow into a String flow by passing every upstream value through a wrapper
 * collector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LanguageFlow(
	private val upstream: Flow<Preferences>,
	private val prefs: AppPrefs
) : Flow<String> {
	override suspend fun collect(collector: FlowCollector<String>) {
		// Each collect call builds a new wrapper, so concurrent collectors keep no state in common
		// here.
		upstream.collect(LanguageFlowCollector(collector, prefs))
	}
}
