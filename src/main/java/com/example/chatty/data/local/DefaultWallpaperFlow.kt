/*
 * Converts a Preferences flow into a nullable String flow for the default wallpaper, through
 * DefaultWallpaperCollector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DefaultWallpaperFlow(
	private val upstream: Flow<Preferences>,
	private val prefs: AppPrefs
) : Flow<String?> {
	override suspend fun collect(collector: FlowCollector<String?>) {
		// Each collect call subscribes to upstream again with a new wrapper.
		upstream.collect(DefaultWallpaperCollector(collector, prefs))
	}
}
