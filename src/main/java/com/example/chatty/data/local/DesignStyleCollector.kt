/*
 * Forwards each upstream Preferences snapshot downstream as its design style string, with a
 * default when no style is stored.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DesignStyleCollector(
	private val collector: FlowCollector<String>,
	private val prefs: AppPrefs
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// If the key is absent, for example in an empty Preferences, the emitted value is "haze".
		val style = value[prefs.designStyleKey] ?: "haze"
		collector.emit(style)
	}
}
