/*
 * Restarts the WebSocket service after a boot or quick-boot power-on when a non-blank auth token
 * is stored, reading it on an IO coroutine while goAsync keeps the broadcast open.
 */
package com.example.chatty.data.ws

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.chatty.ChattyApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Listens for BOOT_COMPLETED and restores the WebSocketService if the user
 * was already logged in before the device was powered off.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Any other action returns before touching app state.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != "android.intent.action.QUICKBOOT_POWERON") return

        val app = context.applicationContext as? ChattyApp ?: return

        // Use goAsync() so the receiver can do IO without being killed before done.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val token = app.container.authManager.current()
                // Null or blank tokens leave the service stopped.
                if (!token.isNullOrBlank()) {
                    WebSocketService.start(context.applicationContext)
                }
            } catch (e: Exception) {
                Log.e("BootReceiver", "Failed to start WebSocketService on boot", e)
            } finally {
                // Runs after success, a missing token or an exception, so the broadcast is always
                // released.
                pendingResult.finish()
            }
        }
    }
}
