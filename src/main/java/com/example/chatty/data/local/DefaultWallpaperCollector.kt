/*
 * Emits the default wallpaper value from each Preferences snapshot and passes null downstream when
 * none is stored.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DefaultWallpaperCollector(
	private val collector: FlowCollector<String?>,
	private val prefs: AppPrefs
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// This value has no fallback, so an absent key emits null, unlike the collectors that use
		// defaults.
		val wallpaper = value[prefs.defaultWallpaperKey]
		collector.emit(wallpaper)
	}
}
