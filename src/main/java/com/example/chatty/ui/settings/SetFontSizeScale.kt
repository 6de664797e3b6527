/*
 * Forwards the chosen font size scale to AppPrefs and suspends until it is stored.
 */
package com.example.chatty.ui.settings

import com.example.chatty.data.local.AppPrefs

internal suspend fun setFontSizeScale(prefs: AppPrefs, scale: Float) { prefs.setFontSizeScale(scale) }
