/*
 * Renders a storage-and-data settings block inside a Compose column: one row clears the app's
 * cache directory, and three switches control auto-download on Wi-Fi, auto-download on mobile
 * data, and lower call bitrate. Switch positions are read from the supplied State values. Flipping
 * a switch only launches a write through AppPrefs, so a switch moves only once the caller's State
 * changes. The cache row's subtitle reads the shared MutableLongState, and the clear action
 * recomputes it through refreshCacheSize after deleting.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DataSaverOn
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.example.chatty.data.local.AppPrefs
import com.example.chatty.ui.theme.ChattyCoralAccent
import com.example.chatty.ui.theme.ChattyGradientStart
import com.example.chatty.ui.theme.ChattyOnlineGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds its scope, context, prefs and state handles as fields so the composable body needs no
 * parameters. The scope must stay active for clicks to have any effect.
 */
class SettingsSectionContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val prefs: AppPrefs,
    private val cacheBytes: MutableLongState,
    private val autoDownloadWifi: State<Boolean>,
    private val autoDownloadMobile: State<Boolean>,
    private val lowDataCall: State<Boolean>
) {
    /**
     * Declared as a ColumnScope extension operator, so a caller inside a Column can call an
     * instance like a function.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsItem(
            icon = Icons.Default.CleaningServices,
            title = "Clear Cache",
            subtitle = "Cached media & temp files: ${cacheBytes.longValue.formatBytes()}",
            iconTint = ChattyCoralAccent,
            onClick = {
                // Wipe the cache directory off the main thread, then refresh the size and notify on main
                scope.launch(Dispatchers.IO) {
                    // deleteRecursively also removes cacheDir itself, and its result is ignored,
                    // so a partial failure still continues to the refresh.
                    context.cacheDir.deleteRecursively()
                    // Recreates the now-missing directory so later code using cacheDir finds it
                    // present.
                    context.cacheDir.mkdirs()
                    // The Toast is shown from here because it needs the main thread.
                    withContext(Dispatchers.Main) {
                        refreshCacheSize(scope, context, cacheBytes)
                        Toast.makeText(context, "Cache cleared", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )

        // The checked value comes straight from preference state, with no local copy, so the
        // switch reflects what is stored.
        SettingsToggleItem(
            icon = Icons.Default.Wifi,
            title = "Auto-Download on Wi-Fi",
            subtitle = "Download photos & voice notes automatically on Wi-Fi",
            iconTint = ChattyGradientStart,
            checked = autoDownloadWifi.value,
            onCheckedChange = { scope.launch { prefs.setAutoDownloadWifi(it) } }
        )

        SettingsToggleItem(
            icon = Icons.Default.SignalCellularAlt,
            title = "Auto-Download on Mobile Data",
            subtitle = "Download media automatically on cellular data",
            iconTint = Color(0xFF0EA5E9),
            checked = autoDownloadMobile.value,
            onCheckedChange = { scope.launch { prefs.setAutoDownloadMobile(it) } }
        )

        SettingsToggleItem(
            icon = Icons.Default.DataSaverOn,
            title = "Use Less Data for Calls",
            subtitle = "Lower call bitrate on cellular connections",
            iconTint = ChattyOnlineGreen,
            checked = lowDataCall.value,
            onCheckedChange = { scope.launch { prefs.setLowDataCall(it) } }
        )
    }
}
