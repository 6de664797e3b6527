/*
 * Maps every Preferences snapshot to the media auto-save flag and emits one Boolean for each
 * upstream value.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoSaveMediaCollector(
	private val collector: FlowCollector<Boolean>,
	private val prefs: AppPrefs
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// An absent key gives false, so an empty Preferences emits false.
		val autoSave = value[prefs.autoSaveMediaKey] ?: false
		collector.emit(autoSave)
	}
}
