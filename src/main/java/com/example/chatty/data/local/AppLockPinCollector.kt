/*
 * Reads the String stored under appLockPinKey from each Preferences snapshot and passes it
 * downstream.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppLockPinCollector(
  private val collector: FlowCollector<String?>,
  private val prefs: AppPrefs
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // There is no default here, so an unset key is emitted as null.
    val result=value[prefs.appLockPinKey]
  collector.emit(result)
  }
}
