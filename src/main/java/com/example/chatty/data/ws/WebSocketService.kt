/*
 * Runs a foreground service that keeps the chat WebSocket connected while a login token is stored.
 * Each start command first promotes the service to the foreground with a quiet, ongoing
 * notification. It then reads the token on an IO coroutine and connects the client held by the app
 * container. START_STICKY and the restart on task removal keep the service alive, and onDestroy
 * cancels any coroutines still pending. The companion start and stop helpers are how other code
 * controls it.
 */
package com.example.chatty.data.ws

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.chatty.ChattyApp
import com.example.chatty.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WebSocketService : Service() {
    /**
     * SupervisorJob keeps one failing launch from cancelling the other coroutines in this scope;
     * all of them are cancelled together in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // From Android Q the three-argument overload declares the dataSync type; older
            // versions fall back to the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Explicitly declare the dataSync foreground service type
                startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIF_ID, buildNotification())
            }
        } catch (e: Exception) {
            // A service the system will not let into the foreground stops instead of being killed
            // later for never getting there.
            Log.e("WebSocketService", "startForeground error", e)
            stopSelf()
            return START_NOT_STICKY
        }

        // Ensure WS stays connected
        val app = applicationContext as? ChattyApp
        // If the application is not a ChattyApp, the service stays in the foreground without
        // connecting.
        if (app != null) {
            val auth = app.container.authManager
            val ws = app.container.webSocketClient
            scope.launch {
                val tk = auth.current()
                // A null or blank token means nobody is logged in, so no connection is attempted.
                if (!tk.isNullOrBlank()) {
                    ws.connect(tk)
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, so
        // onStartCommand runs again, possibly with a null intent.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Auto-restart service when app is swiped from recents (if logged in)
        val app = applicationContext as? ChattyApp
        val auth = app?.container?.authManager
        // The service is restarted only when a non-blank token exists; a null auth gives a null
        // token, so nothing happens.
        scope.launch {
            val tk = auth?.current()
            if (!tk.isNullOrBlank()) {
                val restartIntent = Intent(applicationContext, WebSocketService::class.java)
                applicationContext.startForegroundService(restartIntent)
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on the first call only, so later calls reuse its original name
        // and importance.
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Chat connection",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps the chat connection alive"
            }
            mgr.createNotificationChannel(ch)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Chat")
            .setContentText("Connected")
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "chat_connection"
        /**
         * startForeground rejects an id of zero, and reusing one id replaces the notification
         * instead of adding another.
         */
        private const val NOTIF_ID = 4242

        /**
         * startForegroundService obliges the service to call startForeground soon, which
         * onStartCommand does first.
         */
        fun start(context: Context) {
            val i = Intent(context, WebSocketService::class.java)
            context.startForegroundService(i)
        }

        /**
         * Stopping triggers onDestroy, which cancels any pending connect or restart coroutine.
         */
        fun stop(context: Context) {
            val i = Intent(context, WebSocketService::class.java)
            context.stopService(i)
        }
    }
}
