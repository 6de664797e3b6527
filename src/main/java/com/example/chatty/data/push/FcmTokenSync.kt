/*
 * Fetches the device's Firebase messaging token and registers it with the backend through the
 * container's API service, on the IO dispatcher. The context overload finds the container on the
 * application. The container overload checks for a signed-in session, awaits the token, then hands
 * it to uploadToken. Failures are logged rather than rethrown.
 */
package com.example.chatty.data.push

import android.content.Context
import android.util.Log
import com.example.chatty.ChattyApp
import com.example.chatty.data.api.FcmTokenRequest
import com.example.chatty.di.AppContainer
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Keeps the backend's `fcmToken` in sync with the device's current FCM token.
 */
object FcmTokenSync {

    private const val TAG = "FcmTokenSync"

    /**
     * Fetches the current FCM token and uploads it to the backend.
     * No-op if the application isn't a [ChattyApp] or the user isn't signed in.
     */
    suspend fun sync(context: Context) {
        // Any other Application type has no container, so the call returns quietly.
        val container = (context.applicationContext as? ChattyApp)?.container
            ?: return
        sync(container)
    }

    suspend fun sync(container: AppContainer): Unit = withContext(Dispatchers.IO) {
        try {
            val jwt = container.authManager.current()
            // Checking here skips the token fetch entirely when nobody is signed in.
            if (jwt.isNullOrBlank()) return@withContext

            val token = fetchTokenSafely() ?: return@withContext
            uploadToken(container, token)
        } catch (e: Exception) {
            Log.w(TAG, "FCM token sync skipped or failed: ${e.message}")
        }
    }

    /** Suspend-safe wrapper around FirebaseMessaging.getToken(); null when no token is available */
    private suspend fun fetchTokenSafely(): String? {
        return try {
            val task = FirebaseMessaging.getInstance().token
            // Bridges the Task callback into the coroutine. A failed task resumes with null
            // instead of throwing, so sync simply stops.
            suspendCancellableCoroutine<String?> { cont ->
                task.addOnCompleteListener { result ->
                    if (!cont.isActive) return@addOnCompleteListener
                    if (result.isSuccessful) {
                        cont.resume(result.result)
                    } else {
                        Log.w(TAG, "FirebaseMessaging token fetch failed: ${result.exception?.message}")
                        cont.resume(null)
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions raised while obtaining the instance or its task end here and give null,
            // the same as a failed fetch.
            Log.w(TAG, "FirebaseMessaging unavailable: ${e.message}")
            null
        }
    }

    /** Upload a specific token to the backend */
    suspend fun uploadToken(container: AppContainer, fcmToken: String): Unit = withContext(Dispatchers.IO) {
        try {
            val jwt = container.authManager.current()
            // uploadToken is public and may be called directly with a new token, so the sign-in
            // check is repeated here.
            if (jwt.isNullOrBlank()) return@withContext

            val response = container.apiService.registerFcmToken(FcmTokenRequest(fcmToken))
            // A non-2xx response is only logged, and this method does not retry it.
            if (!response.isSuccessful) {
                Log.w(TAG, "Failed to register FCM token: HTTP ${response.code()}")
            } else {
                Log.d(TAG, "FCM token synced with backend")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error uploading FCM token: ${e.message}")
        }
    }
}
