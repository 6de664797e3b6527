/*
 * Converts a Preferences flow into a Boolean flow for the enter-to-send flag, through
 * EnterToSendCollector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EnterToSendFlow(
	private val upstream: Flow<Preferences>,
	private val prefs: AppPrefs
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Each collect call subscribes to upstream again with a new wrapper.
		upstream.collect(EnterToSendCollector(collector, prefs))
	}
}
