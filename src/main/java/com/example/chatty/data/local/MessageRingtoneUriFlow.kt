/*
 * Adapts the upstream Preferences flow into a nullable String flow; each collect call resubscribes
 * upstream and delegates the mapping to MessageRingtoneUriCollector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessageRingtoneUriFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: AppPrefs
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(MessageRingtoneUriCollector(collector, prefs))
    }
}
