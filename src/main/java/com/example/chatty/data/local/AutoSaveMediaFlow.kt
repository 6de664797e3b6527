/*
 * Converts a Preferences flow into a Boolean flow for the media auto-save flag, through
 * AutoSaveMediaCollector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoSaveMediaFlow(
	private val upstream: Flow<Preferences>,
	private val prefs: AppPrefs
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Each collect call subscribes to upstream again with a new wrapper.
		upstream.collect(AutoSaveMediaCollector(collector, prefs))
	}
}
