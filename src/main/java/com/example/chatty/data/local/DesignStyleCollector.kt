/*
 * Forwards each upstream Preferences snapshot downstream as its design style string, with a
 * default when no style is stored.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DesignStyleCollector<T>(
	private val collector: FlowCollector<String>,
	private val prefs: AppPrefs
) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		// The cast throws ClassCastException if upstream emits something other than Preferences.
		@Suppress("UNCHECKED_CAST")
		val preferences = value as Preferences
		// If the key is absent, for example in an empty Preferences, the emitted value is "haze".
		val style = preferences[prefs.designStyleKey] ?: "haze"
		collector.emit(style)
	}
}
