/*
 * Exposes the upstream Preferences flow as a Boolean flow; each collection builds its own
 * ReactionNotificationsCollector, so concurrent collectors never share per-subscription state
 * here.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReactionNotificationsFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: AppPrefs
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ReactionNotificationsCollector(collector, prefs))
    }
}
