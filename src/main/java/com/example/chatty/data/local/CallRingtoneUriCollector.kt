/*
 * Passes prefs.callRingtoneUriKey from every Preferences snapshot to the wrapped collector,
 * emitting null whenever that key is absent from the snapshot.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CallRingtoneUriCollector(
    private val collector: FlowCollector<String?>,
    private val prefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.callRingtoneUriKey])
    }
}
