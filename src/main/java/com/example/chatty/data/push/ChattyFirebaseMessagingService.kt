/*
 * Handles Firebase Cloud Messaging traffic: a refreshed token is uploaded, and each data message
 * with a "type" key takes a partial wake lock before running one of three wake-up paths.
 * "wake_call" reconnects the WebSocket. "wake_message" fetches and shows the newest incoming
 * message. "wake_call_cancel" removes the call notification. Each path releases the wake lock when
 * its work ends. The call path releases it from a coroutine on serviceScope, and onDestroy cancels
 * that scope.
 */
package com.example.chatty.data.push

import android.content.Context
import android.os.PowerManager
import android.util.Log
import com.example.chatty.ChattyApp
import com.example.chatty.data.ws.NotificationHelper
import com.example.chatty.data.ws.WebSocketService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class ChattyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "ChattyFcmService"
        /**
         * The lock frees itself after this time even if no path releases it.
         */
        private const val WAKE_LOCK_TIMEOUT_MS = 15_000L
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val app = applicationContext as? ChattyApp ?: return
        serviceScope.launch {
            FcmTokenSync.uploadToken(app.container, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        // Messages without a type return before any wake lock is taken. A missing chat_id becomes
        // an empty string, which later triggers chat resolution or a null cancel target.
        val type = data["type"] ?: return
        val chatId = data["chat_id"] ?: ""

        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wakeLock = powerManager?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "chatty:fcm_wakeup"
        )?.apply {
            // Without reference counting, one release frees the lock however often it was
            // acquired.
            setReferenceCounted(false)
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }

        val app = applicationContext as? ChattyApp ?: run {
            releaseWakeLockSafely(wakeLock)
            return
        }

        when (type) {
            "wake_call" -> {
                startWebSocketServiceSafely()
                // This coroutine outlives the callback. Its finally block releases the lock after
                // success, failure or cancellation.
                serviceScope.launch {
                    try {
                        val container = app.container
                        val jwt = container.authManager.current()
                        if (!jwt.isNullOrBlank()) {
                            // Skipping an open socket avoids a second connection.
                            if (!container.webSocketClient.isConnected()) {
                                container.webSocketClient.connect(jwt)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error handling wake_call", e)
                    } finally {
                        releaseWakeLockSafely(wakeLock)
                    }
                }
            }

            "wake_message" -> {
                // runBlocking holds onMessageReceived until the fetch ends or 12 seconds pass,
                // inside the 15-second lock timeout. A timeout yields null and shows nothing.
                runBlocking(Dispatchers.IO) {
                    withTimeoutOrNull(12_000L) {
                        try {
                            val container = app.container
                            val jwt = container.authManager.current()
                            if (!jwt.isNullOrBlank()) {
                                fetchAndNotifyLatestMessage(app, chatId)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error handling wake_message", e)
                        }
                    }
                }
                releaseWakeLockSafely(wakeLock)
            }

            "wake_call_cancel" -> {
                try {
                    // A blank chat_id is passed as null.
                    NotificationHelper.cancelIncomingCallNotification(applicationContext, chatId.ifBlank { null })
                } finally {
                    releaseWakeLockSafely(wakeLock)
                }
            }

            else -> {
                releaseWakeLockSafely(wakeLock)
            }
        }
    }

    suspend fun fetchAndNotifyLatestMessage(app: ChattyApp, chatId: String) {
        val container = app.container
        val ws = container.webSocketClient
        // When the socket has no user, the stored id is used.
        val currentUserId = ws.currentUserId ?: container.appPrefs.getUserId()

        // A blank chatId becomes the first chat with a lastMessage in listChats order. A failed
        // request gives an empty list, so the method returns.
        val resolvedChatId = chatId.ifBlank {
            (runCatching { container.apiService.listChats() }.getOrNull() ?: emptyList())
                .firstOrNull { it.lastMessage != null }?.id ?: ""
        }
        if (resolvedChatId.isBlank()) return

        val messages = runCatching { container.apiService.listMessages(resolvedChatId, limit = 10) }.getOrNull() ?: emptyList()
        // Scans from the list's end for the first message that is not deleted and not sent by the
        // current user. With no known user id, any non-deleted message qualifies.
        val latestIncoming = messages.asReversed().firstOrNull { msg ->
            !msg.deleted &&
                (currentUserId == null || (msg.senderId != currentUserId && msg.sender?.id != currentUserId))
        } ?: return

        val appInForeground = app.isAppInForeground
        val isActiveChat = ws.activeChatId == latestIncoming.chatId
        // The notification is skipped only when the app is foreground and that chat is the active
        // one.
        if (appInForeground && isActiveChat) return

        // The sender label uses a non-blank displayName, then username, then "New message".
        NotificationHelper.showMessageNotification(
            context = applicationContext,
            chatId = latestIncoming.chatId,
            senderName = latestIncoming.sender?.displayName
                ?.takeIf { it.isNotBlank() }
                ?: latestIncoming.sender?.username
                ?: "New message",
            text = latestIncoming.text,
            messageType = latestIncoming.type,
            messageId = latestIncoming.id,
        )
    }

    private fun startWebSocketServiceSafely() {
        try {
            WebSocketService.start(applicationContext)
        } catch (e: Exception) {
            Log.w(TAG, "Could not start WebSocketService from FCM: ${e.message}")
        }
    }

    fun releaseWakeLockSafely(wakeLock: PowerManager.WakeLock?) {
        try {
            // The isHeld check skips locks already released or expired by their timeout. Any
            // exception is logged, never thrown.
            if (wakeLock?.isHeld == true) wakeLock.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing WakeLock: ${e.message}")
        }
    }

    override fun onDestroy() {
        // Cancelling also stops a running wake_call coroutine, whose finally block still releases
        // its lock.
        serviceScope.cancel()
        super.onDestroy()
    }
}
