/*
 * Exercises the Firebase messaging service, created under Robolectric, against TestBackend's
 * server. A new FCM token must reach the server for the signed-in user. A wake_message push must
 * show the chat's newest message as a notification, and a wake_call_cancel push must remove that
 * chat's call notification. push() builds a RemoteMessage from key-value pairs and hands it
 * straight to onMessageReceived.
 */
package com.example.chatty.data.push

import android.app.NotificationManager
import android.content.Context
import com.example.chatty.TestBackend
import com.example.chatty.container
import com.example.chatty.data.ws.NotificationHelper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val backend = TestBackend()
    /**
     * Lazy, so the service is created on first use inside a test, after the rule's before() has
     * restarted the app against the test server.
     */
    private val service by lazy { Robolectric.buildService(ChattyFirebaseMessagingService::class.java).create().get() }
    private val nm get() = backend.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("chatty@fcm").setData(mapOf(*data)).build())

    @Test
    fun aNewTokenIsUploadedForTheSignedInUser() {
        backend.createUser("alice")
        val me = backend.logInApp("alice")
        service.onNewToken("fcm-token-1")
        // The upload happens asynchronously, so the server's recorded tokens are polled; the list
        // must hold exactly this one token.
        backend.await("the upload") { backend.server.fcmTokens[me] == listOf("fcm-token-1") }
    }

    @Test
    fun wakeMessageNotifiesTheNewestIncomingMessageAndWakeCallCancelClearsTheCall() {
        backend.createUser("alice"); val bob = backend.createUser("bob")
        backend.logInApp("alice")
        val chat = runBlocking { container.chatRepository.createPrivateChat(bob.getValue("id").jsonPrimitive.content) }
        val bobToken = backend.login("bob", "secret1")
        backend.sendAs(bobToken, chat.id, "older")
        backend.sendAs(bobToken, chat.id, "newest")

        // No wait follows, so the notification must already be posted when onMessageReceived
        // returns.
        push("type" to "wake_message", "chat_id" to chat.id)
        // A message notification's id is the hash of its chat id.
        val shown = shadowOf(nm).getNotification(chat.id.hashCode())
        assertNotNull(shown)
        // Of the two messages from bob, only the newest one's text is shown.
        assertEquals("newest", shown.extras.getCharSequence("android.text").toString())

        NotificationHelper.showIncomingCallNotification(backend.app, chat.id, "bob")
        // The call notification's id is the chat's hash plus 999, kept apart from that chat's
        // message notification.
        assertNotNull(shadowOf(nm).getNotification(chat.id.hashCode() + 999))
        push("type" to "wake_call_cancel", "chat_id" to chat.id)
        // The cancel push removes the call notification at once.
        assertNull(shadowOf(nm).getNotification(chat.id.hashCode() + 999))
    }
}
