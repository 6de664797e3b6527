/*
 * Builds the app's shared singletons once per container: token and preference storage, the JSON
 * settings, the HTTP client and its API service, the repositories, and the WebSocket client.
 * Fields are set up in declaration order, and later ones read earlier ones. For example, apiClient
 * needs authManager, and webSocketClient needs both apiClient and json.
 */
package com.example.chatty.di

import android.content.Context
import com.example.chatty.BuildConfig
import com.example.chatty.data.api.ApiClient
import com.example.chatty.data.api.ApiService
import com.example.chatty.data.auth.AuthManager
import com.example.chatty.data.local.AppPrefs
import com.example.chatty.data.repo.AuthRepository
import com.example.chatty.data.repo.ChatRepository
import com.example.chatty.data.repo.StickerGifRepository
import com.example.chatty.data.ws.WebSocketClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class AppContainer(private val context: Context) {
    val authManager: AuthManager = AuthManager(context)
    val appPrefs: AppPrefs = AppPrefs(context)

    /**
     * Unknown keys sent by the server are ignored, and null properties are left out when encoding.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        explicitNulls = false
    }

    /** The server-URL setting, read once at start; unset means the built-in server. */
    private val serverUrl: String? = runBlocking { appPrefs.serverUrlFlow.first() }?.trimEnd('/')

    /** The server's base URL without a trailing slash; the call page lives at its root. */
    val serverBaseUrl: String = serverUrl ?: BuildConfig.SERVER_URL

    val apiClient: ApiClient = ApiClient(
        tokenProvider = { runBlocking { authManager.current() } },
        baseUrl = "$serverBaseUrl/"
    )

    val apiService: ApiService = apiClient.service
    val authRepository = AuthRepository(apiService, authManager)
    val chatRepository = ChatRepository(apiService)
    val stickerGifRepository = StickerGifRepository(apiService)

    val webSocketClient: WebSocketClient =
        WebSocketClient("${serverUrl?.replaceFirst("http", "ws") ?: BuildConfig.WS_URL}/ws", apiClient.client, json, context.applicationContext)
}
