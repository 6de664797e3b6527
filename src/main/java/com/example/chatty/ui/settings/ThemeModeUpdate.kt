/*
 * Saves next as the theme mode in preferences when run as a suspend block on any scope.
 */
package com.example.chatty.ui.settings

import com.example.chatty.data.local.AppPrefs

import kotlinx.coroutines.CoroutineScope

class ThemeModeUpdate(
    private val prefs: AppPrefs,
    private val next: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        prefs.setThemeMode(next)
    }
}
