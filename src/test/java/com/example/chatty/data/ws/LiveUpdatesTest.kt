/*
 * Tests the WebSocket client against TestBackend's server: connecting, echoes, reconnecting after
 * a drop and replacing the socket, plus the notification rules for incoming messages, the
 * foreground service and the boot receiver. listen() collects the client's state and events on an
 * IO scope into thread-safe lists that await polls from the test thread. The tests judge the
 * connection by the latest recorded state, and the scope is cancelled after each test. Each call
 * of listen adds another pair of collectors, which would record every event twice.
 */
package com.example.chatty.data.ws

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import com.example.chatty.TestBackend
import com.example.chatty.container
import com.example.chatty.data.api.WsEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LiveUpdatesTest {
    @get:Rule val backend = TestBackend()
    private val ws get() = container.webSocketClient
    private val nm get() = backend.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Every connection state seen, in order, written from IO threads while the test thread reads
     * it.
     */
    private val connected = CopyOnWriteArrayList<WsConnectionState>()
    private val events = CopyOnWriteArrayList<WsEvent>()
    /**
     * A scope of its own, not tied to the rule, so that stopListening can cancel both collectors.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private fun listen() {
        ws.state.onEach { connected += it }.launchIn(scope)
        ws.events.onEach { events += it }.launchIn(scope)
    }

    /**
     * Signs in through the repository, starts collecting, then connects with the stored token;
     * returns the user id.
     */
    private fun connectAs(username: String): String {
        val id = backend.logInApp(username)
        listen()
        ws.connect(runBlocking { container.authManager.current() }!!)
        // Earlier states may already be recorded, so only the latest one is checked.
        backend.await("connected") { connected.lastOrNull() == WsConnectionState.CONNECTED }
        return id
    }

    /**
     * Texts of message events only, in arrival order; each such event's data must hold a text
     * field.
     */
    private fun texts() = events.filter { it.type == "message" }.map { it.data!!.jsonObject.getValue("text").jsonPrimitive.content }

    @Test
    fun socketConnectsWithTheStoredTokenEchoesASendAndReconnectsAfterADrop() {
        backend.createUser("alice"); val bob = backend.createUser("bob")
        connectAs("alice")
        val chat = runBlocking { container.chatRepository.createPrivateChat(bob.getValue("id").jsonPrimitive.content) }

        ws.sendMessage(chat.id, "text", "first")
        // The server sends the message back as a message event, which is awaited here.
        backend.await("the echo") { "first" in texts() }

        // Closing the sockets on the server side makes the client report DISCONNECTED and then
        // reconnect with no further connect call.
        backend.server.dropAllSockets()
        backend.await("the drop") { connected.lastOrNull() == WsConnectionState.DISCONNECTED }
        assertFalse(ws.isConnected())
        backend.await("the reconnect") { connected.lastOrNull() == WsConnectionState.CONNECTED }
        ws.sendMessage(chat.id, "text", "second")
        backend.await("the second echo") { "second" in texts() }
        // A new token replaces the socket; the cancelled one's late failure must not open a second.
        ws.connect(backend.login("alice", "secret1"))
        backend.await("the new connection") { connected.lastOrNull() == WsConnectionState.CONNECTED }
        // Leaves time for a late failure of the replaced socket to show up before the next send.
        Thread.sleep(3000)
        ws.sendMessage(chat.id, "text", "third")
        backend.await("the third echo") { "third" in texts() }
        Thread.sleep(300)
        // An extra open socket would deliver echoes twice, so each text must appear exactly once,
        // in order.
        assertEquals(listOf("first", "second", "third"), texts())
    }

    @Test
    fun messagesNotifyWithAPreviewUnlessTheirChatIsOpenOrTheyAreOwn() {
        backend.createUser("alice"); val bob = backend.createUser("bob"); val carol = backend.createUser("carol")
        connectAs("alice")
        val bobChat = runBlocking { container.chatRepository.createPrivateChat(bob.getValue("id").jsonPrimitive.content) }
        val carolChat = runBlocking { container.chatRepository.createPrivateChat(carol.getValue("id").jsonPrimitive.content) }
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // Marks bob's chat as open, whose messages must then not notify.
        ws.activeChatId = bobChat.id
        // As after a restart: the user id is known only from the stored setting.
        ws.currentUserId = null
        // Both in-memory copies of the user id are cleared, so the own-message check can only use
        // the stored setting.
        container.appPrefs.cachedUserId = null

        // Three cases follow: a message in the open chat, alice's own message, and a poll from
        // carol; only the poll may notify.
        backend.sendAs(backend.login("bob", "secret1"), bobChat.id, "in the open chat")
        ws.sendMessage(carolChat.id, "text", "my own")
        val poll = """{"question":"Lunch?","allow_multiple":false,"options":[{"id":"","text":"Pizza","voter_ids":[]}]}"""
        backend.sendAs(backend.login("carol", "secret1"), carolChat.id, poll, type = "poll")
        backend.await("carol's notification") { shadowOf(nm).getNotification(carolChat.id.hashCode()) != null }
        val shown = shadowOf(nm).getNotification(carolChat.id.hashCode())
        // A poll's preview is built from its question rather than its raw JSON body.
        assertEquals("📊 Poll: Lunch?", shown.extras.getCharSequence("android.text").toString())
        assertNull(shadowOf(nm).getNotification(bobChat.id.hashCode()))
        // Exactly one notification: neither the open chat nor the own message added one.
        assertEquals(1, shadowOf(nm).size())
    }

    @Test
    fun serviceConnectsWithTheStoredTokenAndStops() {
        backend.createUser("alice")
        backend.logInApp("alice")
        listen()
        // start only records the service start in Robolectric, so the service is then built from
        // that intent.
        WebSocketService.start(backend.app)
        val started = shadowOf(backend.app).nextStartedService
        assertEquals(WebSocketService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(WebSocketService::class.java, started).create().startCommand(0, 1)
        backend.await("the service's connection") { connected.lastOrNull() == WsConnectionState.CONNECTED }
        // The service must have put itself in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        WebSocketService.stop(backend.app)
        // stop must issue a stop request for the same service class; the controller then destroys
        // it.
        assertEquals(WebSocketService::class.java.name, shadowOf(backend.app).nextStoppedService.component!!.className)
        service.destroy()
    }

    @Test
    fun bootStartsTheServiceOnlyWithAToken() {
        backend.createUser("alice")
        // The package restricts the broadcast to the app's own receivers.
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(backend.app.packageName)
        backend.app.sendBroadcast(boot)
        // Delivers the broadcast, then gives the receiver's token read time to finish.
        ShadowLooper.idleMainLooper()
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper()
        // The rule signed the app out, so with no token the receiver must not start the service.
        assertNull(shadowOf(backend.app).nextStartedService)

        backend.logInApp("alice")
        backend.app.sendBroadcast(boot)
        // With a token stored, the receiver starts the service after its token read, so the start
        // is awaited.
        backend.await("the service start") { shadowOf(backend.app).peekNextStartedService() != null }
        assertEquals(WebSocketService::class.java.name, shadowOf(backend.app).nextStartedService.component!!.className)
    }

    @org.junit.After
    fun stopListening() = scope.cancel()
}
