/*
 * Presents an upstream Preferences flow as a Flow<String?>. Each collect call starts its own
 * upstream collection and hands every snapshot to CallRingtoneUriCollector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CallRingtoneUriFlow(
  private val flow: Flow<Preferences>,
  private val prefs: AppPrefs
) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    flow.collect(CallRingtoneUriCollector(collector, prefs))
  }
}
