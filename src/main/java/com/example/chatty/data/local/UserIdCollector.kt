/*
 * Reads the String stored under userIdKey from each Preferences snapshot and passes it downstream.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserIdCollector(
  private val collector: FlowCollector<String?>,
  private val prefs: AppPrefs
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // There is no fallback, so an unset key is emitted as null.
    val result=value[prefs.userIdKey]
  collector.emit(result)
  }
}
