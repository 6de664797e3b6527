/*
 * Emits the font size scale from each Preferences snapshot, one output for every input, including
 * duplicates.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FontSizeScaleCollector(
	private val collector: FlowCollector<Float>,
	private val prefs: AppPrefs
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// An unset key gives 1f, so an empty Preferences emits 1.0.
		val scale = value[prefs.fontSizeScaleKey] ?: 1f
		collector.emit(scale)
	}
}
