/*
 * Wraps the data-and-storage settings row in the shared section card and forwards every argument
 * unchanged to SettingsDataCard, so the caller keeps ownership of the cache-size state and the
 * three auto-download and low-data flags.
 */
package com.example.chatty.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import com.example.chatty.data.local.AppPrefs
import kotlinx.coroutines.CoroutineScope

/**
 * Data and storage item of the settings list.
 */
@Composable
internal fun LazyItemScope.SettingsDataItem(
    scope: CoroutineScope,
    context: Context,
    prefs: AppPrefs,
    cacheBytes: MutableLongState,
    autoDownloadWifi: State<Boolean>,
    autoDownloadMobile: State<Boolean>,
    lowDataCall: State<Boolean>
) {
    SettingsSectionCard {
        // cacheBytes is passed as mutable state rather than a plain value, so anything the card
        // writes to it is seen by the caller that created it.
        SettingsDataCard(
            scope = scope,
            context = context,
            prefs = prefs,
            cacheBytes = cacheBytes,
            autoDownloadWifi = autoDownloadWifi,
            autoDownloadMobile = autoDownloadMobile,
            lowDataCall = lowDataCall
        )
    }
}
