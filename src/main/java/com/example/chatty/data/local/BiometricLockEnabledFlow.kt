/*
 * Maps an upstream Preferences flow to a Boolean flow. Each collect call restarts the upstream
 * collection.
 */
package com.example.chatty.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BiometricLockEnabledFlow(
  private val flow: Flow<Preferences>,
  private val prefs: AppPrefs
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Every snapshot goes through the collector, and each downstream emit suspends this collection
    // until the caller has handled it.
    flow.collect(BiometricLockEnabledCollector(collector, prefs))
  }
}
