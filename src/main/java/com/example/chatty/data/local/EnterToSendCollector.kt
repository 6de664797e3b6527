/*
 * Maps every Preferences snapshot to the enter-to-send flag and emits it, so repeated equal values
 * are not filtered out.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EnterToSendCollector<T>(
	private val collector: FlowCollector<Boolean>,
	private val prefs: AppPrefs
) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		@Suppress("UNCHECKED_CAST")
		val preferences = value as Preferences
		// An unset key reads as false, so the flag is off until it is stored.
		val enabled = preferences[prefs.enterToSendKey] ?: false
		collector.emit(enabled)
	}
}
