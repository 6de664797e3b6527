/*
 * Creates the app's notification channels and posts or cancels chat-message and incoming-call
 * notifications from one shared object. A message post first passes an in-memory duplicate check
 * keyed by message ID under a lock, then goes to the message channel under an ID taken from the
 * chat ID's hash, so each chat shows at most one message notification. A call post wakes the
 * screen, opens the call screen full-screen, and uses the hash plus 999 as its ID, which is also
 * kept in a volatile field so the last call can be cancelled without knowing its chat. Only the
 * message path creates channels itself; a call notification needs initChannels or an earlier
 * message post to have run first.
 */
package com.example.chatty.data.ws

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.chatty.MainActivity
import com.example.chatty.R
import com.example.chatty.ui.chat.CallActivity
import com.example.chatty.ui.chat.formatStructuredMessagePreview
import java.util.LinkedHashSet

/**
 * Posts and cancels local chat and call notifications.
 * Includes deduplication to prevent duplicate notifications for the same message,
 * sound + vibration, wake-lock for incoming calls, and proper channel management.
 */
object NotificationHelper {
    /**
     * The system fixes a channel's sound and importance once the channel exists, so changed
     * settings apply only under a new ID string.
     */
    const val CHANNEL_MESSAGES = "chat_messages_v2"
    const val CHANNEL_SERVICE = "chat_connection"
    const val CHANNEL_CALLS = "chat_calls"

    /** Tracks notified message IDs so duplicates are suppressed. */
    private val notifiedMessageIds = LinkedHashSet<String>()
    /**
     * Guards notifiedMessageIds. Because it is a LinkedHashSet, iteration follows insertion order,
     * so its first element is always the oldest recorded ID.
     */
    private val dedupLock = Any()
    /**
     * Caps the duplicate set. An ID pushed out by newer ones is forgotten, so that message could
     * notify again.
     */
    private const val MAX_DEDUP_IDS = 200

    /**
     * Creating a channel whose ID already exists does not recreate it, so repeated calls are
     * cheap. showMessageNotification relies on this by calling it on every post.
     */
    fun initChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val msgChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "New Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for incoming chat messages"
            enableVibration(true)
            enableLights(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }
        nm.createNotificationChannel(msgChannel)

        val callChannel = NotificationChannel(
            CHANNEL_CALLS,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming voice & video calls"
            enableVibration(true)
            enableLights(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            )
        }
        nm.createNotificationChannel(callChannel)

        // Low importance makes this channel silent with no pop-up, unlike the two high-importance
        // channels.
        val serviceChannel = NotificationChannel(
            CHANNEL_SERVICE,
            "Chat Connection",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps Chatty connected in the background"
        }
        nm.createNotificationChannel(serviceChannel)
    }

    /**
     * Shows a message notification for a specific message.
     * If [messageId] is provided, duplicates are suppressed.
     */
    fun showMessageNotification(
        context: Context,
        chatId: String,
        senderName: String,
        text: String?,
        messageType: String = "text",
        messageId: String? = null
    ) {
        // A null or blank ID skips the duplicate check, so every such call posts.
        if (!messageId.isNullOrBlank()) {
            synchronized(dedupLock) {
                // The return exits the whole function from inside the synchronized block, so
                // nothing is posted.
                if (notifiedMessageIds.contains(messageId)) {
                    Log.d("NotificationHelper", "Skipping duplicate notification for message $messageId")
                    return
                }
                // With 200 IDs stored, a new ID first evicts the first-inserted one and is then
                // added, so the size stays at 200.
                if (notifiedMessageIds.size >= MAX_DEDUP_IDS) {
                    // Remove the oldest entry
                    val oldest = notifiedMessageIds.firstOrNull()
                    if (oldest != null) notifiedMessageIds.remove(oldest)
                }
                // The ID is recorded before posting. If notifications are disabled or posting
                // throws, a later call with the same ID is still skipped.
                notifiedMessageIds.add(messageId)
            }
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("chat_id", chatId)
        }
        // Using the chat hash as request code gives each chat its own PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the latest extras when one with that code already exists.
        val pendingIntent = PendingIntent.getActivity(
            context,
            chatId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Media types get a fixed label in place of the text, and polls, events and checklists a
        // preview of their JSON. Any other type shows the text, or "New message" when it is null.
        val contentText = when (messageType) {
            "image" -> "📷 Sent an image"
            "voice" -> "🎤 Sent a voice message"
            "sticker" -> "🎨 Sent a sticker"
            "gif" -> "🎬 Sent a GIF"
            "poll", "event", "checklist" -> formatStructuredMessagePreview(messageType, text)
            else -> text ?: "New message"
        }

        // Ensure channels exist (safe to call multiple times)
        initChannels(context)

        // On Android 8 and later the channel's sound and vibration apply. The builder's sound,
        // defaults and priority take effect only on older versions.
        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setContentTitle(senderName)
            .setContentText(contentText)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setDefaults(android.app.Notification.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        try {
            val mgr = NotificationManagerCompat.from(context)
            if (!mgr.areNotificationsEnabled()) {
                Log.w("NotificationHelper", "Notifications disabled by user/system")
                return
            }
            // The ID is the plain chat hash, the same one cancelNotification uses. A new message
            // in the same chat replaces the shown one instead of adding another.
            mgr.notify(chatId.hashCode(), notification)
            Log.i("NotificationHelper", "Posted notification for chat $chatId from $senderName")
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to post notification", e)
        }
    }

    /**
     * Removes only the chat's message notification. The call notification for the same chat uses a
     * different ID.
     */
    fun cancelNotification(context: Context, chatId: String) {
        try {
            NotificationManagerCompat.from(context).cancel(chatId.hashCode())
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to cancel notification for chat $chatId", e)
        }
    }

    fun cancelCallNotification(context: Context, chatId: String) {
        try {
            // The 999 offset keeps call IDs apart from message IDs. For example, a chat hash of
            // 12345 gives message ID 12345 and call ID 13344.
            val notificationId = chatId.hashCode() + 999
            NotificationManagerCompat.from(context).cancel(notificationId)
            // The tracked ID is cleared only if it belongs to this chat, so a call from another
            // chat stays tracked.
            if (activeCallNotificationId == notificationId) {
                activeCallNotificationId = null
            }
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to cancel call notification for chat $chatId", e)
        }
    }

    /**
     * With no chat ID, only the tracked call is cancelled. With one, that chat's call is cancelled
     * first and then any other tracked call.
     */
    fun cancelIncomingCallNotification(context: Context, chatId: String? = null) {
        try {
            val mgr = NotificationManagerCompat.from(context)
            
            // Cancel by explicit chat ID if provided
            if (!chatId.isNullOrBlank()) {
                val notificationId = chatId.hashCode() + 999
                mgr.cancel(notificationId)
                if (activeCallNotificationId == notificationId) {
                    activeCallNotificationId = null
                }
            }
            
            // Force-cancel whatever call notification ID we previously posted
            activeCallNotificationId?.let { id ->
                mgr.cancel(id)
                activeCallNotificationId = null
            }
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to cancel incoming call notification", e)
        }
    }

    fun showIncomingCallNotification(
        context: Context,
        chatId: String,
        callerName: String,
        callType: String = "audio",
        callerId: String = ""
    ) {
        // Wake the screen for the incoming call
        try {
            // The safe cast yields null rather than throwing, and every later step is skipped
            // through the null-safe calls.
            val pm = context.getSystemService(Context.POWER_SERVICE) as? android.os.PowerManager
            val wakeLock = pm?.newWakeLock(
                android.os.PowerManager.FULL_WAKE_LOCK or 
                android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP or 
                android.os.PowerManager.ON_AFTER_RELEASE, 
                "chatty:incoming_call_wake"
            )
            // The timed acquire ends on its own after 15 seconds, since nothing here releases it.
            // ON_AFTER_RELEASE keeps the screen on briefly after that.
            wakeLock?.acquire(15000L) // Keep screen awake for 15 seconds
        } catch (e: Exception) {
            Log.w("NotificationHelper", "Could not acquire call WakeLock", e)
        }

        // Extras carry the chat, caller and call type to CallActivity, marked as incoming.
        val intent = Intent(context, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("chat_id", chatId)
            putExtra("call_type", callType)
            putExtra("target_user_id", callerId)
            putExtra("target_user_name", callerName)
            putExtra("is_incoming", true)
        }
        // The request code matches the call notification ID, keeping it apart from the chat's
        // message PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            chatId.hashCode() + 999,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Falls back to the notification sound when the device has no default ringtone.
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // The vibration pattern starts at once and alternates one second of vibration with one
        // second of pause. setOngoing stops the user swiping it away, while a tap still dismisses
        // it through auto-cancel.
        val notification = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setContentTitle("Incoming $callType call...")
            .setContentText("$callerName is calling you")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(ringtoneUri)
            .setVibrate(longArrayOf(0, 1000, 1000, 1000, 1000, 1000))
            .setAutoCancel(true)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()

        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
        // shade is opened. It is set on the built Notification's flags directly.
        notification.flags = notification.flags or android.app.Notification.FLAG_INSISTENT

        try {
            val mgr = NotificationManagerCompat.from(context)
            val notifId = chatId.hashCode() + 999
            // The ID is stored before notify, so it stays cancellable even if posting throws. A
            // newer call overwrites it, and only one call is tracked.
            activeCallNotificationId = notifId
            mgr.notify(notifId, notification)
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to post call notification", e)
        }
    }

    /**
     * Removes every notification this app has posted. The duplicate set and the tracked call ID
     * are left as they are.
     */
    fun clearAll(context: Context) {
        try {
            NotificationManagerCompat.from(context).cancelAll()
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to clear all notifications", e)
        }
    }

    /**
     * Holds the last posted call ID, or null after a cancel. Volatile makes a write from one
     * thread visible to the others.
     */
    @Volatile
    private var activeCallNotificationId: Int? = null
}
