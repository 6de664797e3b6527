package com.example.chatty.ui.chat

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import com.example.chatty.TestBackend
import com.example.chatty.container
import com.example.chatty.settle
import com.example.chatty.data.ws.WsConnectionState
import com.example.chatty.ui.theme.ChattyTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * alice uses the app (its socket connected); bob acts on the replacement server through REST and,
 * where a job needs it, his own socket.
 */
abstract class ChatTestBase {
    @get:Rule(order = 0) val backend = TestBackend()
    @get:Rule(order = 1) val compose = backend.composeRule()

    protected val ws get() = container.webSocketClient
    protected lateinit var aliceId: String
    protected lateinit var bobId: String
    protected lateinit var bobToken: String
    @Volatile protected var socketState: WsConnectionState? = null
    protected val scope = CoroutineScope(Dispatchers.IO)
    private var shown: ActivityController<ComponentActivity>? = null
    private val sockets = mutableListOf<WebSocket>()
    protected var backs = 0

    @After fun closeAll() {
        sockets.forEach { it.cancel() }
        shown?.pause()?.stop()?.destroy()
        scope.cancel()
    }

    protected fun userId(name: String) = backend.createUser(name).getValue("id").jsonPrimitive.content

    /** Creates alice and bob, logs the app in as alice and returns their private chat's id. */
    protected fun twoUsers(connect: Boolean = true): String {
        aliceId = userId("alice")
        bobId = userId("bob")
        bobToken = backend.login("bob", "secret1")
        backend.logInApp("alice")
        if (connect) {
            ws.state.onEach { socketState = it }.launchIn(scope)
            ws.connect(runBlocking { container.authManager.current() }!!)
            backend.await("the app's socket") { socketState == WsConnectionState.CONNECTED }
        }
        return fresh(runBlocking { container.chatRepository.createPrivateChat(bobId).id })
    }

    /**
     * The server's ids repeat from test to test while the app's settings stay, so the chat's
     * stored draft and read time are set back: no draft, everything read.
     */
    protected fun fresh(chatId: String): String = chatId.also {
        runBlocking {
            container.appPrefs.setDraft(it, null)
            container.appPrefs.setLastReadTime(it, "9999")
        }
    }

    /** Shows the chat screen in a new activity, closing the one shown before. */
    protected fun openChat(chatId: String) {
        shown?.pause()?.stop()?.destroy()
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shown!!.get().setContent { ChattyTheme { ChatScreen(chatId) { backs++ } } }
        waitUntil { !screenVm().state.value.loading }
    }

    protected val activity get() = shown!!.get()

    /** Answers the picker the screen started last with [data], as the system's picker would. */
    protected fun pickerResult(data: Intent) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    protected fun screenVm(): ChatViewModel =
        shown!!.get().viewModelStore.let { store -> store.keys().map { store[it] }.filterIsInstance<ChatViewModel>().single() }

    protected fun waitUntil(condition: () -> Boolean) = compose.settle(condition)

    protected fun waitForText(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitGone(text: String) =
        waitUntil { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** A message sent by bob over REST; returns its id. */
    protected fun bobSays(chatId: String, text: String) =
        (backend.sendAs(bobToken, chatId, text) as JsonObject).getValue("id").jsonPrimitive.content

    /** The chat's messages as [token]'s user sees them on the server. */
    protected fun serverMessages(chatId: String, token: String = bobToken) =
        (backend.call("GET", "api/chats/$chatId/messages", token) as JsonArray).map { it.jsonObject }

    protected fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    /** Frames bob's socket received. */
    protected val bobFrames = CopyOnWriteArrayList<String>()

    /** bob's own socket, for the frames only a socket sends or receives (typing, presence). */
    protected fun bobSocket(): WebSocket {
        val url = backend.server.url.replaceFirst("http", "ws") + "/ws?token=$bobToken"
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { bobFrames += text }
        }
        return OkHttpClient().newWebSocket(Request.Builder().url(url).build(), listener).also { sockets += it }
    }
}
