/*
 * Places the settings section inside a card within one lazy list item. Every dependency and state
 * holder passes unchanged to SettingsSectionContent, so this wrapper holds no state or logic of
 * its own.
 */
package com.example.chatty.ui.settings

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.chatty.data.local.AppPrefs
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.ui.theme.ChattyStylePalette

import kotlinx.coroutines.CoroutineScope

/**
 * As a LazyItemScope extension, it can only be called from inside a lazy list item's content.
 */
@Composable
private fun LazyItemScope.SettingsSectionItem(
    themeMode: State<String?>,
    scope: CoroutineScope,
    prefs: AppPrefs,
    chatRepo: ChatRepository,
    context: Context,
    palette: ChattyStylePalette,
    designStyle: State<String?>,
    defaultWallpaper: State<String?>,
    showWallpaperDialog: MutableState<Boolean>,
    fontSizeScale: State<Float>,
    enterToSend: State<Boolean>,
    autoSaveMedia: State<Boolean>
) {
    SettingsSectionCard {
        // Values arrive as State holders rather than plain values, so they are read inside the
        // content. Because showWallpaperDialog is a MutableState, the content can change it and
        // the caller sees the change.
        SettingsSectionContent(
            themeMode = themeMode,
            scope = scope,
            prefs = prefs,
            chatRepo = chatRepo,
            context = context,
            palette = palette,
            designStyle = designStyle,
            defaultWallpaper = defaultWallpaper,
            showWallpaperDialog = showWallpaperDialog,
            fontSizeScale = fontSizeScale,
            enterToSend = enterToSend,
            autoSaveMedia = autoSaveMedia
        )
    }
}
