package com.example.chatty.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** Application-scoped DataStore stored under the name "app_prefs". */
private val Context.appPrefs: DataStore<Preferences> by preferencesDataStore(name = "app_prefs")

class AppPrefs(private val context: Context) {

    internal val serverUrlKey = stringPreferencesKey("server_url")
    internal val languageKey = stringPreferencesKey("language")
    internal val userIdKey = stringPreferencesKey("current_user_id")

    // Synchronous userId (set in setUserId), checked before reading the store
    var cachedUserId: String? = null

    val languageFlow: Flow<String> = LanguageFlow(context.appPrefs.data, this)
    val serverUrlFlow: Flow<String?> = ServerUrlFlow(context.appPrefs.data, this)
    val userIdFlow: Flow<String?> = flow { context.appPrefs.data.collect(UserIdCollector(this, this@AppPrefs)) }

    suspend fun getUserId(): String? = cachedUserId ?: userIdFlow.firstOrNull()

    suspend fun setLanguage(value: String) { context.appPrefs.edit { it[languageKey] = value } }
    suspend fun setServerUrl(value: String?) {
        context.appPrefs.edit { SetServerUrlAction(value, this)(it) }
    }
    suspend fun setUserId(id: String?) {
        cachedUserId = id
        context.appPrefs.edit { SetUserIdAction(id, this)(it) }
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
        context.appPrefs.edit { SetLastReadTimeAction(stringPreferencesKey("last_read_$chatId"), timeIso)(it) }
    }

    // ── Draft messages (per chat) ───────────────────────────────────
    suspend fun getDraft(chatId: String): String? =
        context.appPrefs.data.firstOrNull()?.get(stringPreferencesKey("draft_$chatId"))

    fun draftFlow(chatId: String): Flow<String?> =
        DraftFlow(context.appPrefs.data, stringPreferencesKey("draft_$chatId"))

    suspend fun setDraft(chatId: String, draft: String?) {
        context.appPrefs.edit {
            val k = stringPreferencesKey("draft_$chatId")
            SetDraftAction(draft, k)(it)
        }
    }

    // ── Theme / Appearance ──────────────────────────────────────────
    private val themeModeKey = stringPreferencesKey("theme_mode")
    internal val designStyleKey = stringPreferencesKey("design_style")
    internal val fontSizeScaleKey = floatPreferencesKey("font_size_scale") // kept within 0.8..1.4

    val themeModeFlow: Flow<String?> = context.appPrefs.data.map { it[themeModeKey] }
    val designStyleFlow: Flow<String> = DesignStyleFlow(context.appPrefs.data, this)
    val fontSizeScaleFlow: Flow<Float> = FontSizeScaleFlow(context.appPrefs.data, this)

    suspend fun setThemeMode(mode: String) { context.appPrefs.edit { it[themeModeKey] = mode } }
    suspend fun setDesignStyle(style: String) { context.appPrefs.edit { it[designStyleKey] = style } }
    suspend fun setFontSizeScale(scale: Float) { context.appPrefs.edit { it[fontSizeScaleKey] = scale.coerceIn(0.8f, 1.4f) } }

    // ── Chat ────────────────────────────────────────────────────────
    internal val enterToSendKey = booleanPreferencesKey("enter_to_send")
    internal val autoSaveMediaKey = booleanPreferencesKey("auto_save_media")
    internal val defaultWallpaperKey = stringPreferencesKey("default_wallpaper")

    val enterToSendFlow: Flow<Boolean> = EnterToSendFlow(context.appPrefs.data, this)
    val autoSaveMediaFlow: Flow<Boolean> = AutoSaveMediaFlow(context.appPrefs.data, this)
    val defaultWallpaperFlow: Flow<String?> = DefaultWallpaperFlow(context.appPrefs.data, this)

    suspend fun setEnterToSend(enabled: Boolean) { context.appPrefs.edit { it[enterToSendKey] = enabled } }
    suspend fun setAutoSaveMedia(enabled: Boolean) { context.appPrefs.edit { it[autoSaveMediaKey] = enabled } }
    suspend fun setDefaultWallpaper(wallpaper: String?) {
        context.appPrefs.edit { SetDefaultWallpaperAction(wallpaper, this)(it) }
    }

    // ── Notifications ───────────────────────────────────────────────
    internal val soundEnabledKey = booleanPreferencesKey("sound_enabled")
    internal val vibrationEnabledKey = booleanPreferencesKey("vibration_enabled")
    internal val reactionNotificationsKey = booleanPreferencesKey("reaction_notifications")
    internal val inAppSoundsKey = booleanPreferencesKey("in_app_sounds")
    // ringtone URIs as strings; null removes the entry
    internal val messageRingtoneUriKey = stringPreferencesKey("message_ringtone_uri")
    internal val callRingtoneUriKey = stringPreferencesKey("call_ringtone_uri")

    val soundEnabledFlow: Flow<Boolean> = SoundEnabledFlow(context.appPrefs.data, this)
    val vibrationEnabledFlow: Flow<Boolean> = VibrationEnabledFlow(context.appPrefs.data, this)
    val reactionNotificationsFlow: Flow<Boolean> = ReactionNotificationsFlow(context.appPrefs.data, this)
    val inAppSoundsFlow: Flow<Boolean> = InAppSoundsFlow(context.appPrefs.data, this)
    val messageRingtoneUriFlow: Flow<String?> = MessageRingtoneUriFlow(context.appPrefs.data, this)
    val callRingtoneUriFlow: Flow<String?> = CallRingtoneUriFlow(context.appPrefs.data, this)

    suspend fun setSoundEnabled(enabled: Boolean) { context.appPrefs.edit { it[soundEnabledKey] = enabled } }
    suspend fun setVibrationEnabled(enabled: Boolean) { context.appPrefs.edit { it[vibrationEnabledKey] = enabled } }
    suspend fun setReactionNotifications(enabled: Boolean) { context.appPrefs.edit { it[reactionNotificationsKey] = enabled } }
    suspend fun setInAppSounds(enabled: Boolean) { context.appPrefs.edit { it[inAppSoundsKey] = enabled } }
    suspend fun setMessageRingtoneUri(uri: String?) {
        context.appPrefs.edit { SetMessageRingtoneUriAction(uri, this)(it) }
    }
    suspend fun setCallRingtoneUri(uri: String?) {
        context.appPrefs.edit { SetCallRingtoneUriAction(uri, this)(it) }
    }

    // ── Storage ─────────────────────────────────────────────────────
    internal val autoDownloadWifiKey = booleanPreferencesKey("auto_download_wifi")
    internal val autoDownloadMobileKey = booleanPreferencesKey("auto_download_mobile")
    internal val lowDataCallKey = booleanPreferencesKey("low_data_call")

    val autoDownloadWifiFlow: Flow<Boolean> = AutoDownloadWifiFlow(context.appPrefs.data, this)
    val autoDownloadMobileFlow: Flow<Boolean> = AutoDownloadMobileFlow(context.appPrefs.data, this)
    val lowDataCallFlow: Flow<Boolean> = LowDataCallFlow(context.appPrefs.data, this)

    suspend fun setAutoDownloadWifi(enabled: Boolean) { context.appPrefs.edit { it[autoDownloadWifiKey] = enabled } }
    suspend fun setAutoDownloadMobile(enabled: Boolean) { context.appPrefs.edit { it[autoDownloadMobileKey] = enabled } }
    suspend fun setLowDataCall(enabled: Boolean) { context.appPrefs.edit { it[lowDataCallKey] = enabled } }

    // ── Security ────────────────────────────────────────────────────
    internal val appLockPinKey = stringPreferencesKey("app_lock_pin")
    internal val biometricLockEnabledKey = booleanPreferencesKey("biometric_lock_enabled")

    val appLockPinFlow: Flow<String?> = AppLockPinFlow(context.appPrefs.data, this)
    val biometricLockEnabledFlow: Flow<Boolean> = BiometricLockEnabledFlow(context.appPrefs.data, this)

    suspend fun setAppLockPin(pin: String?) {
        context.appPrefs.edit { SetAppLockPinAction(pin, this)(it) }
    }
    suspend fun setBiometricLockEnabled(enabled: Boolean) {
        context.appPrefs.edit { it[biometricLockEnabledKey] = enabled }
    }
}
