/*
 * Presents the upstream Preferences flow as a nullable String flow, creating a new
 * ServerUrlCollector for every collect call on that flow.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ServerUrlFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: AppPrefs
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ServerUrlCollector(collector, prefs))
    }
}
