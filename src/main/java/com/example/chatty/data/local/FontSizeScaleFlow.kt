/*
 * Converts a Preferences flow into a Float flow holding the font size scale. Each value goes
 * through FontSizeScaleCollector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FontSizeScaleFlow(
	private val upstream: Flow<Preferences>,
	private val prefs: AppPrefs
) : Flow<Float> {
	override suspend fun collect(collector: FlowCollector<Float>) {
		// Each collect call subscribes to upstream again with a new wrapper.
		upstream.collect(FontSizeScaleCollector(collector, prefs))
	}
}
