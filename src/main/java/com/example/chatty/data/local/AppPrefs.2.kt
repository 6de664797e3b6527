package com.example.chatty.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

private val Context.appPrefs by preferencesDataStore(name = "chatty_prefs")

class AppPrefs(private val context: Context) {

    private val serverUrlKey = stringPreferencesKey("server_url")
    private val languageKey = stringPreferencesKey("language")
    private val userIdKey = stringPreferencesKey("current_user_id")

    // Synchronous userId (set in setUserId), checked before reading the store
    var cachedUserId: String? = null

    val languageFlow: Flow<String?> = context.appPrefs.data.map { it[languageKey] }
    val serverUrlFlow: Flow<String?> = context.appPrefs.data.map { it[serverUrlKey] }
    val userIdFlow: Flow<String?> = context.appPrefs.data.map { it[userIdKey] }

    suspend fun getUserId(): String? = cachedUserId ?: userIdFlow.firstOrNull()

    suspend fun setLanguage(value: String) { context.appPrefs.edit { it[languageKey] = value } }
    suspend fun setServerUrl(value: String) {
        context.appPrefs.edit { it[serverUrlKey] = value }
    }
    suspend fun setUserId(id: String) {
        cachedUserId = id
        context.appPrefs.edit { it[userIdKey] = id }
    }

    // ── Save me (remember credentials) ──────────────────────────────
    private val rememberCredentialsKey = booleanPreferencesKey("remember_credentials")
    private val savedUsernameKey = stringPreferencesKey("saved_username")
    private val savedPasswordKey = stringPreferencesKey("saved_password")

    val rememberCredentialsFlow: Flow<Boolean> = context.appPrefs.data.map { it[rememberCredentialsKey] ?: false }
    val savedUsernameFlow: Flow<String?> = context.appPrefs.data.map { it[savedUsernameKey] }
    val savedPasswordFlow: Flow<String?> = context.appPrefs.data.map { it[savedPasswordKey] }

    suspend fun saveCredentials(username: String, password: String, remember: Boolean) {
        context.appPrefs.edit {
            it[rememberCredentialsKey] = remember
            if (remember) {
                it[savedUsernameKey] = username
                it[savedPasswordKey] = password
            } else {
                it.remove(savedUsernameKey)
                it.remove(savedPasswordKey)
            }
        }
    }

    suspend fun clearCredentials() {
        context.appPrefs.edit {
            it.remove(savedUsernameKey)
            it.remove(savedPasswordKey)
        }
    }

    // ── Stickers & GIFs ─────────────────────────────────────────────
    private val favoriteStickersKey = stringSetPreferencesKey("favorite_stickers")
    private val favoriteGifsKey = stringSetPreferencesKey("favorite_gifs")         // gif url list

    val favoriteStickersFlow: Flow<Set<String>> = context.appPrefs.data.map { it[favoriteStickersKey] ?: emptySet() }
    val favoriteGifsFlow: Flow<Set<String>> = context.appPrefs.data.map { it[favoriteGifsKey] ?: emptySet() }

    suspend fun toggleFavoriteSticker(id: String): Boolean {
        var added = false
        context.appPrefs.edit {
            val cur = it[favoriteStickersKey] ?: emptySet()
            if (id in cur) { it[favoriteStickersKey] = cur - id; added = false }
            else { it[favoriteStickersKey] = cur + id; added = true }
        }
        return added
    }

    suspend fun toggleFavoriteGif(url: String): Boolean {
        var added = false
        context.appPrefs.edit {
            val cur = it[favoriteGifsKey] ?: emptySet()
            if (url in cur) { it[favoriteGifsKey] = cur - url; added = false }
            else { it[favoriteGifsKey] = cur + url; added = true }
        }
        return added
    }

    // ── Last-read tracking (ISO timestamp per chat) ─────────────────
    suspend fun getLastReadTime(chatId: String): String? =
        context.appPrefs.data.firstOrNull()?.get(stringPreferencesKey("last_read_$chatId"))

    suspend fun setLastReadTime(chatId: String, timeIso: String) {
        context.appPrefs.edit { it[stringPreferencesKey("last_read_$chatId")] = timeIso }
    }

    // ── Draft messages (per chat) ───────────────────────────────────
    suspend fun getDraft(chatId: String): String? =
        context.appPrefs.data.firstOrNull()?.get(stringPreferencesKey("draft_$chatId"))

    fun draftFlow(chatId: String): Flow<String?> =
        context.appPrefs.data.map { it[stringPreferencesKey("draft_$chatId")] }

    suspend fun setDraft(chatId: String, draft: String) {
        context.appPrefs.edit {
            val k = stringPreferencesKey("draft_$chatId")
            if (draft.isEmpty()) it.remove(k) else it[k] = draft
        }
    }

    // ── Theme / Appearance ──────────────────────────────────────────
    private val themeModeKey = stringPreferencesKey("theme_mode")
    private val designStyleKey = stringPreferencesKey("design_style")
    private val fontSizeScaleKey = floatPreferencesKey("font_size_scale") // kept within 0.8..1.4

    val themeModeFlow: Flow<String?> = context.appPrefs.data.map { it[themeModeKey] }
    val designStyleFlow: Flow<String?> = context.appPrefs.data.map { it[designStyleKey] }
    val fontSizeScaleFlow: Flow<Float?> = context.appPrefs.data.map { it[fontSizeScaleKey] }

    suspend fun setThemeMode(mode: String) { context.appPrefs.edit { it[themeModeKey] = mode } }
    suspend fun setDesignStyle(style: String) { context.appPrefs.edit { it[designStyleKey] = style } }
    suspend fun setFontSizeScale(scale: Float) { context.appPrefs.edit { it[fontSizeScaleKey] = scale.coerceIn(0.8f, 1.4f) } }

    // ── Chat ────────────────────────────────────────────────────────
    private val enterToSendKey = booleanPreferencesKey("enter_to_send")
    private val autoSaveMediaKey = booleanPreferencesKey("auto_save_media")
    private val defaultWallpaperKey = stringPreferencesKey("default_wallpaper")

    val enterToSendFlow: Flow<Boolean> = context.appPrefs.data.map { it[enterToSendKey] ?: false }
    val autoSaveMediaFlow: Flow<Boolean> = context.appPrefs.data.map { it[autoSaveMediaKey] ?: false }
    val defaultWallpaperFlow: Flow<String?> = context.appPrefs.data.map { it[defaultWallpaperKey] }

    suspend fun setEnterToSend(enabled: Boolean) { context.appPrefs.edit { it[enterToSendKey] = enabled } }
    suspend fun setAutoSaveMedia(enabled: Boolean) { context.appPrefs.edit { it[autoSaveMediaKey] = enabled } }
    suspend fun setDefaultWallpaper(wallpaper: String?) {
        context.appPrefs.edit { if (wallpaper != null) it[defaultWallpaperKey] = wallpaper else it.remove(defaultWallpaperKey) }
    }

    // ── Notifications ───────────────────────────────────────────────
    private val soundEnabledKey = booleanPreferencesKey("sound_enabled")
    private val vibrationEnabledKey = booleanPreferencesKey("vibration_enabled")
    private val reactionNotificationsKey = booleanPreferencesKey("reaction_notifications")
    private val inAppSoundsKey = booleanPreferencesKey("in_app_sounds")
    // ringtone URIs as strings; null removes the entry
    private val messageRingtoneUriKey = stringPreferencesKey("message_ringtone_uri")
    private val callRingtoneUriKey = stringPreferencesKey("call_ringtone_uri")

    val soundEnabledFlow: Flow<Boolean> = context.appPrefs.data.map { it[soundEnabledKey] ?: true }
    val vibrationEnabledFlow: Flow<Boolean> = context.appPrefs.data.map { it[vibrationEnabledKey] ?: true }
    val reactionNotificationsFlow: Flow<Boolean> = context.appPrefs.data.map { it[reactionNotificationsKey] ?: true }
    val inAppSoundsFlow: Flow<Boolean> = context.appPrefs.data.map { it[inAppSoundsKey] ?: true }
    val messageRingtoneUriFlow: Flow<String?> = context.appPrefs.data.map { it[messageRingtoneUriKey] }
    val callRingtoneUriFlow: Flow<String?> = context.appPrefs.data.map { it[callRingtoneUriKey] }

    suspend fun setSoundEnabled(enabled: Boolean) { context.appPrefs.edit { it[soundEnabledKey] = enabled } }
    suspend fun setVibrationEnabled(enabled: Boolean) { context.appPrefs.edit { it[vibrationEnabledKey] = enabled } }
    suspend fun setReactionNotifications(enabled: Boolean) { context.appPrefs.edit { it[reactionNotificationsKey] = enabled } }
    suspend fun setInAppSounds(enabled: Boolean) { context.appPrefs.edit { it[inAppSoundsKey] = enabled } }
    suspend fun setMessageRingtoneUri(uri: String?) {
        context.appPrefs.edit { if (uri != null) it[messageRingtoneUriKey] = uri else it.remove(messageRingtoneUriKey) }
    }
    suspend fun setCallRingtoneUri(uri: String?) {
        context.appPrefs.edit { if (uri != null) it[callRingtoneUriKey] = uri else it.remove(callRingtoneUriKey) }
    }

    // ── Storage ─────────────────────────────────────────────────────
    private val autoDownloadWifiKey = booleanPreferencesKey("auto_download_wifi")
    private val autoDownloadMobileKey = booleanPreferencesKey("auto_download_mobile")
    private val lowDataCallKey = booleanPreferencesKey("low_data_call")

    val autoDownloadWifiFlow: Flow<Boolean> = context.appPrefs.data.map { it[autoDownloadWifiKey] ?: true }
    val autoDownloadMobileFlow: Flow<Boolean> = context.appPrefs.data.map { it[autoDownloadMobileKey] ?: false }
    val lowDataCallFlow: Flow<Boolean> = context.appPrefs.data.map { it[lowDataCallKey] ?: false }

    suspend fun setAutoDownloadWifi(enabled: Boolean) { context.appPrefs.edit { it[autoDownloadWifiKey] = enabled } }
    suspend fun setAutoDownloadMobile(enabled: Boolean) { context.appPrefs.edit { it[autoDownloadMobileKey] = enabled } }
    suspend fun setLowDataCall(enabled: Boolean) { context.appPrefs.edit { it[lowDataCallKey] = enabled } }

    // ── Security ────────────────────────────────────────────────────
    private val appLockPinKey = stringPreferencesKey("app_lock_pin")
    private val biometricLockEnabledKey = booleanPreferencesKey("biometric_lock_enabled")

    val appLockPinFlow: Flow<String?> = context.appPrefs.data.map { it[appLockPinKey] }
    val biometricLockEnabledFlow: Flow<Boolean> = context.appPrefs.data.map { it[biometricLockEnabledKey] ?: false }

    suspend fun setAppLockPin(pin: String?) {
        context.appPrefs.edit { if (pin != null) it[appLockPinKey] = pin else it.remove(appLockPinKey) }
    }
    suspend fun setBiometricLockEnabled(enabled: Boolean) {
        context.appPrefs.edit { it[biometricLockEnabledKey] = enabled }
    }
}
