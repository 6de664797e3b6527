/*
 * Converts a Preferences flow into a String flow holding the design style. Each value goes through
 * DesignStyleCollector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DesignStyleFlow(
	private val upstream: Flow<Preferences>,
	private val prefs: AppPrefs
) : Flow<String> {
	override suspend fun collect(collector: FlowCollector<String>) {
		// Nothing is read until collect runs, and each call subscribes to upstream again.
		upstream.collect(DesignStyleCollector(collector, prefs))
	}
}
