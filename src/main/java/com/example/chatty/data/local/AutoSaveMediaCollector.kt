/*
 * Maps every Preferences snapshot to the media auto-save flag and emits one Boolean for each
 * upstream value.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoSaveMediaCollector<T>(
	private val collector: FlowCollector<Boolean>,
	private val prefs: AppPrefs
) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		@Suppress("UNCHECKED_CAST")
		val preferences = value as Preferences
		// An absent key gives false, so an empty Preferences emits false.
		val autoSave = preferences[prefs.autoSaveMediaKey] ?: false
		collector.emit(autoSave)
	}
}
