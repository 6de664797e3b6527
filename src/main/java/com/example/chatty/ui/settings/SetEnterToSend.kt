/*
 * Forwards the enter-to-send choice to AppPrefs and suspends until it is stored.
 */
package com.example.chatty.ui.settings

import com.example.chatty.data.local.AppPrefs

internal suspend fun setEnterToSend(prefs: AppPrefs, enabled: Boolean) { prefs.setEnterToSend(enabled) }
