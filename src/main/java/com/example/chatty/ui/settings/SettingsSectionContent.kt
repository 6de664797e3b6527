/*
 * Draws the settings rows inside a caller's Column: theme, design style, default wallpaper, font
 * size, two toggles and chat export. Each setting is read from a State passed in by the caller.
 * Each change is written to prefs inside scope.launch, not to local state. So a row shows a new
 * value only once the caller's State reports the stored one. The wallpaper row only sets a flag
 * that the caller owns. The export row has exportChatBackup write every chat to a file for the
 * share chooser.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DataSaverOn
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.KeyboardReturn
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp

import com.example.chatty.data.local.AppPrefs
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.ui.theme.ChattyCoralAccent
import com.example.chatty.ui.theme.ChattyGradientEnd
import com.example.chatty.ui.theme.ChattyGradientStart
import com.example.chatty.ui.theme.ChattyOnlineGreen
import com.example.chatty.ui.theme.ChattyStylePalette
import com.example.chatty.ui.theme.chattyPaletteFor

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ColumnScope receiver means this must be called inside a Column. Of palette, only isDark is
 * read, to build the preview swatches. The other State parameters are only read here.
 * showWallpaperDialog is the one value this code writes directly.
 */
@Composable
internal fun ColumnScope.SettingsSectionContent(
    themeMode: State<String>,
    scope: CoroutineScope,
    prefs: AppPrefs,
    chatRepo: ChatRepository,
    context: Context,
    palette: ChattyStylePalette,
    designStyle: State<String>,
    defaultWallpaper: State<String?>,
    showWallpaperDialog: MutableState<Boolean>,
    fontSizeScale: State<Float>,
    enterToSend: State<Boolean>,
    autoSaveMedia: State<Boolean>,
) {
    // Any themeMode value other than "light" or "dark" is shown as "System Default", including
    // values not listed here.
    SettingsItem(
        icon = Icons.Default.DarkMode,
        title = "Theme",
        subtitle = when (themeMode.value) {
            "light" -> "Light"
            "dark" -> "Dark"
            else -> "System Default"
        },
        tint = ChattyGradientEnd,
    ) {
        // Each tap moves one step through the cycle dark → light → system → dark. Any value not
        // matched, "system" or an unknown string, goes to "dark". For example, a stored "auto"
        // becomes "dark" on the next tap.
        val newMode = when (themeMode.value) {
            "dark" -> "light"
            "light" -> "system"
            else -> "dark"
        }
        // The write is asynchronous. The subtitle above changes only after themeMode gives back
        // the new value, so quick taps can start from a mode that has not been stored yet.
        scope.launch(block = ThemeModeUpdate(prefs, newMode))
    }

        // App design style
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "App Design Style",
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Each Triple is (key, title, description). The key is passed both to chattyPaletteFor
            // for the preview and to setDesignStyle when the card is tapped. List order sets each
            // card's place in the grid.
            val designStyles = listOf(
                Triple("haze", "Haze", "Frosted Plum"),
                Triple("liquid", "Liquid", "Aurora Mesh"),
                Triple("pro", "Pro", "OLED Contrast"),
                Triple("coral", "Coral", "Warm Rose"),
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // chunked(2) lays the four styles out as a 2×2 grid. If the count were odd, the
                // last row would hold one card, and because weight(1f) is its only weight, that
                // card would fill the whole row.
                designStyles.chunked(2).forEach { rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        rowItems.forEach { (styleKey, title, desc) ->
                            val selected = designStyle.value == styleKey
                            // The preview uses the current light or dark flag, so the swatches
                            // match the mode the user is in now, not the style's other mode.
                            val previewPalette = chattyPaletteFor(styleKey, palette.isDark)
                            // A tap only stores the key. The selected colour and border move to
                            // this card once designStyle.value equals styleKey.
                            Surface(
                                onClick = { scope.launch { prefs.setDesignStyle(styleKey) } },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(14.dp),
                                color = if (selected) {
                                    // The selected card gets a primaryContainer fill, a 2 dp
                                    // primary border and full emphasis. Unselected cards get a
                                    // faded surfaceVariant fill and a thin 1 dp outline.
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)
                                } else {
                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                                },
                                border = BorderStroke(
                                    width = if (selected) 2.dp else 1.dp,
                                    color = if (selected) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
                                    },
                                ),
                            ) {
                                Column(
                                    modifier = Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        title,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                    Text(
                                        desc,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    Spacer(Modifier.size(8.dp))
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        // The four swatches are shown in this order: base,
                                        // surface, outgoing bubble and accent.
                                        listOf(
                                            previewPalette.base,
                                            previewPalette.surface,
                                            previewPalette.bubbleOutgoing,
                                            previewPalette.accent,
                                        ).forEachIndexed { index, swatchColor ->
                                            val swatchHeight = lerp(10.dp, 14.dp, index / 3f)
                                            // The swatch height grows with index through
                                            // lerp(10.dp, 14.dp, index / 3f), giving about 10,
                                            // 11.33, 12.67 and 14 dp. weight(1f) splits the row
                                            // width equally among the four.
                                            Box(
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .height(swatchHeight)
                                                    .clip(RoundedCornerShape(6.dp))
                                                    .background(swatchColor)
                                                    .border(
                                                        1.dp,
                                                        MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                                                        RoundedCornerShape(6.dp),
                                                    ),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Default Wallpaper
        val currentWallpaperName = when {
            // A null or blank wallpaper value shows "None (Default)". Because of this check, the
            // !! reads below can only run on a non-blank value.
            defaultWallpaper.value.isNullOrBlank() -> "None (Default)"
            defaultWallpaper.value!!.contains("wallpaper_") -> "Wallpaper #${defaultWallpaper.value!!.substringAfter("wallpaper_").substringBefore(".")}"
            defaultWallpaper.value!!.startsWith("file://") -> "Custom Gallery"
            defaultWallpaper.value!!.startsWith("content://") -> "Custom Gallery"
            else -> defaultWallpaper.value ?: "Default"
        }
        SettingsItem(
            icon = Icons.Default.Wallpaper,
            title = "Default Wallpaper",
            subtitle = currentWallpaperName,
            tint = ChattyCoralAccent,
        ) {
            // This only raises the caller's flag. Nothing in this function sets it back to false.
            showWallpaperDialog.value = true
        }

        // Font size
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A 36 dp rounded tile with a lightly tinted background, matching the icon layout
                // of the other rows.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(ChattyGradientStart.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.FormatSize,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ChattyGradientStart,
                    )
                }
                Spacer(Modifier.width(14.dp))
                // The label multiplies the scale by 100 and rounds, so the 1.05 stop shows "105%".
                Text(
                    text = "Font Size (${(fontSizeScale.value * 100).roundToInt()}%)",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // steps = 8 adds eight stops between the two ends, giving ten positions 0.05 apart,
            // from 0.85 to 1.30. The slider's value comes from fontSizeScale, and each drag event
            // starts its own write, so the thumb follows the stored value rather than the finger.
            Slider(
                value = fontSizeScale.value,
                onValueChange = { scale -> scope.launch { setFontSizeScale(prefs, scale) } },
                valueRange = 0.85f..1.30f,
                steps = 8,
            )
        }

        // Enter key sends message
        SettingsToggleItem(
            icon = Icons.Default.KeyboardReturn,
            title = "Enter is Send",
            subtitle = "Pressing Enter sends your message",
            tint = ChattyGradientStart,
            checked = enterToSend.value,
            onCheckedChange = { scope.launch { setEnterToSend(prefs, it) } },
        )

        // Auto-Save Media
        SettingsToggleItem(
            icon = Icons.Default.Download,
            title = "Auto-Save Media",
            subtitle = "Automatically save incoming media to gallery",
            tint = ChattyOnlineGreen,
            checked = autoSaveMedia.value,
            onCheckedChange = { scope.launch { setAutoSaveMedia(prefs, it) } },
        )

        // Backup / Export Chats
        SettingsItem(
            icon = Icons.Default.Backup,
            title = "Chat Backup / Export",
            subtitle = "Export all your chats to a text file",
            tint = Color(0xFF0EA5E9),
        ) {
            // The export runs in scope, so if that scope is cancelled first, for example when the
            // caller leaves composition, no chooser opens.
            scope.launch { exportChatBackup(chatRepo, context) }
        }
}

/**
 * Renders a storage-and-data settings block inside a Compose column: one row clears the app's
 * cache directory, and three switches control auto-download on Wi-Fi, auto-download on mobile
 * data, and lower call bitrate. Switch positions are read from the supplied State values. Flipping
 * a switch only launches a write through AppPrefs, so a switch moves only once the caller's State
 * changes. The cache row's subtitle reads the shared MutableLongState, and the clear action
 * recomputes it through refreshCacheSize after deleting.
 * The scope must stay active for clicks to have any effect.
 */
@Composable
internal fun ColumnScope.SettingsDataCard(
    scope: CoroutineScope,
    context: Context,
    prefs: AppPrefs,
    cacheBytes: MutableLongState,
    autoDownloadWifi: State<Boolean>,
    autoDownloadMobile: State<Boolean>,
    lowDataCall: State<Boolean>
) {
    SettingsItem(
        icon = Icons.Default.CleaningServices,
        title = "Clear Cache",
        subtitle = "Cached media & temp files: ${cacheBytes.longValue.formatBytes()}",
        tint = ChattyCoralAccent,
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
        tint = ChattyGradientStart,
        checked = autoDownloadWifi.value,
        onCheckedChange = { scope.launch { prefs.setAutoDownloadWifi(it) } }
    )

    SettingsToggleItem(
        icon = Icons.Default.SignalCellularAlt,
        title = "Auto-Download on Mobile Data",
        subtitle = "Download media automatically on cellular data",
        tint = Color(0xFF0EA5E9),
        checked = autoDownloadMobile.value,
        onCheckedChange = { scope.launch { prefs.setAutoDownloadMobile(it) } }
    )

    SettingsToggleItem(
        icon = Icons.Default.DataSaverOn,
        title = "Use Less Data for Calls",
        subtitle = "Lower call bitrate on cellular connections",
        tint = ChattyOnlineGreen,
        checked = lowDataCall.value,
        onCheckedChange = { scope.launch { prefs.setLowDataCall(it) } }
    )
}
