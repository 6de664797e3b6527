/*
 * Forwards the auto-save-media choice to AppPrefs and suspends until it is stored.
 */
package com.example.chatty.ui.settings

import com.example.chatty.data.local.AppPrefs

internal suspend fun setAutoSaveMedia(prefs: AppPrefs, enabled: Boolean) { prefs.setAutoSaveMedia(enabled) }
