/*
 * Maps every Preferences snapshot to the enter-to-send flag and emits it, so repeated equal values
 * are not filtered out.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EnterToSendCollector(
	private val collector: FlowCollector<Boolean>,
	private val prefs: AppPrefs
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// An unset key reads as false, so the flag is off until it is stored.
		val enabled = value[prefs.enterToSendKey] ?: false
		collector.emit(enabled)
	}
}
