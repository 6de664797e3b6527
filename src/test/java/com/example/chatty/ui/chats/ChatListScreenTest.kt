package com.example.chatty.ui.chats

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.example.chatty.TestBackend
import com.example.chatty.container
import com.example.chatty.util.TimeFormat
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import com.example.chatty.ui.theme.ChattyTheme

@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()

    private val reached = mutableListOf<String>()
    private lateinit var token: String

    private fun id(user: JsonObject) = user.getValue("id").jsonPrimitive.content
    private fun str(o: Any, key: String) = (o as JsonObject).getValue(key).jsonPrimitive.content

    /** Logs [username] into the app, connects its socket as NavGraph does, and shows the chat list. */
    private fun showAs(username: String) {
        backend.logInApp(username)
        token = runBlocking { container.authManager.current() }!!
        container.webSocketClient.connect(token)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ChattyTheme {
                ChatListScreen(onOpenChat = { reached += "chat:$it" }, onOpenSettings = { reached += "settings" }, onLoggedOut = { reached += "loggedOut" })
            }
        }
    }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
        condition()
    }
    private fun count(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size
    private fun waitForText(text: String, substring: Boolean = false) = waitUntil { count(text, substring) > 0 }
    private fun waitGone(text: String) = waitUntil { count(text) == 0 }
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    private fun menu(item: String) {
        compose.onNode(hasContentDescription("Más")).performClick()
        click(item)
    }
    private fun myChats() = backend.call("GET", "api/chats", token) as JsonArray

    /** alice and bob, and a private chat bob starts with alice; returns bob's token and the chat id. */
    private fun aliceAndBobChat(): Pair<String, String> {
        val alice = backend.createUser("alice"); backend.createUser("bob")
        val bobToken = backend.login("bob", "secret1")
        return bobToken to str(backend.call("POST", "api/chats", bobToken, """{"type":"private","member_ids":["${id(alice)}"]}"""), "id")
    }

    @Test
    fun listShowsTitlePreviewAndTimeFollowsTheSocketAndOpensAChat() {
        val (bobToken, chatId) = aliceAndBobChat()
        val sent = backend.sendAs(bobToken, chatId, "hello alice")
        showAs("alice")
        waitForText("hello alice")
        waitForText(TimeFormat.format(str(sent, "created_at")))
        waitForText("Connected")

        backend.sendAs(bobToken, chatId, "second news")
        waitForText("second news")
        click("bob")
        assertEquals(listOf("chat:$chatId"), reached)
    }
}
