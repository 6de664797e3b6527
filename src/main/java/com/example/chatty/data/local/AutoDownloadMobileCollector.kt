/*
 * Reads the Boolean stored under autoDownloadMobileKey from each Preferences snapshot and passes
 * it straight to the downstream collector.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoDownloadMobileCollector(
  private val collector: FlowCollector<Boolean>,
  private val prefs: AppPrefs
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // An unset key reads as false.
    val result=value[prefs.autoDownloadMobileKey] ?: false
  collector.emit(result)
  }
}
