/*
 * Forwards the vibration choice to AppPrefs and suspends until it is stored.
 */
package com.example.chatty.ui.settings

import com.example.chatty.data.local.AppPrefs

internal suspend fun setVibrationEnabled(prefs: AppPrefs, enabled: Boolean) { prefs.setVibrationEnabled(enabled) }
