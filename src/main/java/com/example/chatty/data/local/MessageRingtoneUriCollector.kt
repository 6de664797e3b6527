/*
 * Forwards prefs.messageRingtoneUriKey from each Preferences snapshot unchanged; with no default
 * applied, a missing key reaches downstream as null.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class MessageRingtoneUriCollector(
    private val collector: FlowCollector<String?>,
    private val prefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.messageRingtoneUriKey])
    }
}
