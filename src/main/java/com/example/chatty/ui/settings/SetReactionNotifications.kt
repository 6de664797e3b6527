/*
 * Forwards the reaction-notifications choice to AppPrefs and suspends until it is stored.
 */
package com.example.chatty.ui.settings

import com.example.chatty.data.local.AppPrefs

internal suspend fun setReactionNotifications(prefs: AppPrefs, enabled: Boolean) { prefs.setReactionNotifications(enabled) }
