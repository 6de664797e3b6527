/*
 * Drives MainActivity end to end against TestBackend's server. One test logs in through the
 * Compose screens, opens a chat and Settings, comes back from each and logs out. Another opens a
 * chat from a notification-style intent, and a third follows an incoming call offer over the
 * socket to CallActivity's web page. The backend rule runs first so that the Compose rule it
 * builds gets its effect dispatcher. start() keeps the activity controller so that close() can
 * tear the activity down, and every wait polls through settle while the main looper runs.
 */
package com.example.chatty

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.chatty.data.ws.WebSocketService
import com.example.chatty.ui.chat.CallActivity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val backend = TestBackend()
    /**
     * Built from the backend so that the screens' effects run on its dispatcher; order 1 puts it
     * inside the backend rule.
     */
    @get:Rule(order = 1) val compose = backend.composeRule()
    private val app get() = backend.app
    /**
     * Set only by start(); it stays null when a test never starts the activity, and close() then
     * does nothing to it.
     */
    private var shown: ActivityController<MainActivity>? = null

    private fun start(intent: Intent? = null) {
        shown = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Closes the activity so its screens' calls stop, then runs what they left on the main looper. */
    @After
    fun close() {
        shown?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper()
    }

    private fun waitUntil(condition: () -> Boolean) = compose.settle(condition)
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun hasBack() = compose.onAllNodes(hasContentDescription("Back")).fetchSemanticsNodes().isNotEmpty()
    /**
     * When several clickable nodes carry the text, the last one found is clicked.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    /** alice and bob, and a private chat in which bob said "hi alice"; returns the chat id. */
    private fun chatFromBob(): String {
        // bob creates the chat with alice as its member, so the message reaches alice's list from
        // another party; only alice's id is needed.
        val alice = backend.createUser("alice").getValue("id").jsonPrimitive.content
        backend.createUser("bob")
        val bob = backend.login("bob", "secret1")
        val chat = backend.call("POST", "api/chats", bob, """{"type":"private","member_ids":["$alice"]}""") as JsonObject
        // The message is sent once the chat exists, and the chat id is still returned.
        return chat.getValue("id").jsonPrimitive.content.also { backend.sendAs(bob, it, "hi alice") }
    }

    @Test
    fun loginListChatSettingsAndLogoutRunThroughTheNavigation() {
        chatFromBob()
        start()
        waitUntil { shows("Log in") }
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput("alice")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret1")
        click("Log in")
        // The list must show both the chat title and bob's last message before any chat is opened.
        waitUntil { shows("Chats") && shows("hi alice") }

        compose.onAllNodes(hasText("bob") and hasClickAction()).onFirst().performClick()
        // The Back button marks that the chat screen is showing.
        waitUntil { hasBack() }
        // The chat is left by the system back through the activity's dispatcher, while Settings
        // below is left by its own Back button.
        shown!!.get().onBackPressedDispatcher.onBackPressed()
        waitUntil { !hasBack() && shows("Chats") }

        // The overflow menu button is found by its content description "Más".
        compose.onNode(hasContentDescription("Más")).performClick()
        click("Settings")
        waitUntil { hasBack() && shows("Settings") }
        compose.onNode(hasContentDescription("Back")).performClick()
        waitUntil { !hasBack() && shows("Chats") }

        compose.onNode(hasContentDescription("Más")).performClick()
        click("Log out")
        // The confirmation text is taken from resources, so the wait does not depend on its
        // wording.
        waitUntil { shows(app.getString(R.string.confirm_logout)) }
        click("Log out")
        waitUntil { shows("Log in") }
        // Logging out must also remove the stored token.
        assertNull(runBlocking { container.authManager.current() })
    }

    @Test
    fun aNotificationTapWithAChatIdOpensThatChat() {
        val chatId = chatFromBob()
        // Signs alice in through the repository, so the activity starts already signed in and
        // skips the login screen.
        backend.logInApp("alice")
        // The chat_id extra must open that chat directly; a Back button together with bob's
        // message shows the chat screen rather than the list.
        start(Intent(app, MainActivity::class.java).putExtra("chat_id", chatId))
        waitUntil { hasBack() && shows("hi alice") }
    }

    /**
     * Depth-first search for the first WebView at or under this view.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test
    fun aCallOfferWhileInFrontOpensTheCallPageWithTheTokenAndTheCallType() {
        val chatId = chatFromBob()
        backend.logInApp("alice")
        // alice's stored token, which the call page's URL must carry.
        val token = runBlocking { container.authManager.current() }!!
        start()
        // The host's part: Android would run the socket service that the chat list starts.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records the start request; building and starting the service from it
        // makes it connect the socket.
        Robolectric.buildService(WebSocketService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { container.webSocketClient.isConnected() }

        // The server may not have registered the app's socket yet when the first offer arrives: offer again each second.
        val bobToken = backend.login("bob", "secret1")
        // Counts polls so that the offer is resent on every 50th one, first on poll 0.
        var polls = 0
        waitUntil {
            if (polls++ % 50 == 0) backend.sendFrameAs(bobToken, """{"type":"call_offer","data":{"chat_id":"$chatId","call_type":"video"}}""")
            // The client sets activeIncomingCall once an offer has reached it.
            container.webSocketClient.activeIncomingCall.value != null
        }
        // The offer makes the app start CallActivity, and the test builds that activity from the
        // recorded intent.
        backend.await("the call activity") { shadowOf(app).peekNextStartedActivity()?.component?.className == CallActivity::class.java.name }
        val callController = Robolectric.buildActivity(CallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val call = callController.get()
        lateinit var web: WebView
        // Waits until the page's WebView exists and has loaded a URL, keeping the view for the
        // checks below.
        backend.await("the call page") { call.window.decorView.webView()?.also { web = it }?.let { shadowOf(it).lastLoadedUrl } != null }

        val url = Uri.parse(shadowOf(web).lastLoadedUrl)
        // The page must come from the app's server, here the test server.
        assertEquals(backend.server.url, "${url.scheme}://${url.authority}")
        assertEquals(token, url.getQueryParameter("token"))
        assertEquals("video", url.getQueryParameter("call_type"))
        // call_type and incoming carry the offer: a video call that was received, not placed.
        assertEquals("true", url.getQueryParameter("incoming"))
        // close() tears down only MainActivity, so the call activity is torn down here.
        callController.pause().stop().destroy()
    }
}
