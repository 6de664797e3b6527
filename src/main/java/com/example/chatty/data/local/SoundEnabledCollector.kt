/*
 * Maps each Preferences snapshot to the sound-enabled flag and emits one Boolean for each upstream
 * value.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SoundEnabledCollector(
	private val collector: FlowCollector<Boolean>,
	private val prefs: AppPrefs
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// An unset key gives true, so sound is on by default, unlike the flags that default to
		// false.
		val soundEnabled = value[prefs.soundEnabledKey] ?: true
		collector.emit(soundEnabled)
	}
}
