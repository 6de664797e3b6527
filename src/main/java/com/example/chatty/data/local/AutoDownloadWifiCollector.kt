/*
 * Reads the Boolean stored under autoDownloadWifiKey from each Preferences snapshot and passes it
 * straight to the downstream collector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoDownloadWifiCollector(
  private val collector: FlowCollector<Boolean>,
  private val prefs: AppPrefs
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // An unset key reads as true.
    val result=value[prefs.autoDownloadWifiKey] ?: true
  collector.emit(result)
  }
}
