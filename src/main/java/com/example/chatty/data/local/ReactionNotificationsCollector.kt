/*
 * Reads prefs.reactionNotificationsKey from every incoming Preferences snapshot and forwards one
 * Boolean downstream, so an absent key on first launch still emits true.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ReactionNotificationsCollector(
    private val collector: FlowCollector<Boolean>,
    private val prefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Enabled unless the user has turned it off
        collector.emit(value[prefs.reactionNotificationsKey] ?: true)
    }
}
