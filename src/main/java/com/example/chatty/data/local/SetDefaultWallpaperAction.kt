/*
 * Writes or clears the default wallpaper value inside a preferences edit, using the key held by
 * the given AppPrefs.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action to set the default wallpaper. If [wallpaper] is blank, the key is removed.
 */
internal class SetDefaultWallpaperAction(
    private val wallpaper: String?,
    private val prefs: AppPrefs
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // A null or blank wallpaper removes the key instead of storing an empty string; this.prefs
        // supplies the key, and prefs is the edit.
        if (wallpaper.isNullOrBlank()) prefs.remove(this.prefs.defaultWallpaperKey) else prefs[this.prefs.defaultWallpaperKey] = wallpaper
    }
}
