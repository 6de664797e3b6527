/*
 * Drives the settings screen under Robolectric and checks each action end to end. Each test
 * creates users through backend, signs one into the app, shows SettingsScreen in a new
 * ComponentActivity and taps rows found by semantics matchers. It then checks the UI and also the
 * server's data, the stored preferences or the intents sent out. showSettings destroys any
 * activity it shown before building a new one, and close does the same after every test. Waits go
 * through waitUntil, since saves and network calls finish after the tap returns.
 */
package com.example.chatty.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.chatty.TestBackend
import com.example.chatty.container
import com.example.chatty.settle
import com.example.chatty.ui.theme.ChattyTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The lower order makes this the outer rule, so it is applied before the compose rule that is
     * built from it and finishes after it.
     */
    @get:Rule(order = 0) val backend = TestBackend()
    @get:Rule(order = 1) val compose = backend.composeRule()

    /**
     * Set only by the screen's onLoggedOut callback; logoutClearsTheToken waits on it.
     */
    private var loggedOut = false
    private lateinit var activity: ComponentActivity
    /**
     * Null until the first showSettings; kept so the next showSettings and close can destroy that
     * activity.
     */
    private var shown: ActivityController<ComponentActivity>? = null

    /** Signs [username] in and shows the settings screen once the user has loaded. */
    private fun showAs(username: String) {
        backend.createUser(username)
        backend.logInApp(username)
        showSettings()
        waitForText("@$username")
    }

    @org.junit.After
    fun close() {
        // Steps the activity down in lifecycle order, then runs what that posted to the main
        // looper so it does not spill into the next test.
        shown?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper()
    }

    private fun showSettings() {
        // Tearing the old activity down first leaves one settings composition, so matchers do not
        // find duplicate nodes when a test reopens the screen.
        shown?.pause()?.stop()?.destroy()
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = shown!!.get()
        activity.setContent { ChattyTheme { SettingsScreen(onBack = {}, onLoggedOut = { loggedOut = true }) } }
        compose.waitForIdle()
    }

    private fun waitUntil(condition: () -> Boolean) = compose.settle(condition)
    /**
     * Counts matches instead of asserting, so it gives false rather than failing when zero or
     * several nodes match, which suits polling.
     */
    private fun has(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String, substring: Boolean = false) = waitUntil { has(hasText(text, substring)) }

    /** Scrolls the list to the row titled [title] and taps it. */
    private fun tapRow(title: String) {
        // A row of a lazily built list may not be composed until scrolled to, so the list is
        // scrolled first. Requiring a click action then picks the tappable row and not only a text
        // node.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        compose.onNode(hasText(title) and hasClickAction()).performScrollTo().performClick()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Logs in again with the password secret1 on every call, so each call also shows that this
     * password still works.
     */
    private fun me(username: String) = backend.call("GET", "api/auth/me", backend.login(username, "secret1")) as JsonObject

    @Test
    fun profileEditReachesTheServerAndShows() {
        showAs("alice")
        compose.onNodeWithText("Edit").performClick()
        field("Display name").performTextReplacement("Alice Cooper")
        field("Bio").performTextInput("Poison")
        compose.onNodeWithText("Save").performClick()
        waitForText("Poison")
        compose.onNodeWithText("Alice Cooper").assertExists()
        // Reads the name back from the server, so the check covers the saved value and not only
        // what the screen shows.
        assertEquals("Alice Cooper", me("alice").getValue("display_name").jsonPrimitive.content)
        // A bio left empty clears it: the save succeeds and the dialog closes.
        compose.onNodeWithText("Edit").performClick()
        field("Display name").performTextReplacement("Nina Rossi")
        field("Bio").performTextClearance()
        compose.onNodeWithText("Save").performClick()
        // This save is judged only by the dialog closing and the server's display name; the
        // cleared bio is not read back.
        waitUntil { !has(isDialog()) }
        assertEquals("Nina Rossi", me("alice").getValue("display_name").jsonPrimitive.content)
    }

    @Test
    fun wrongCurrentPasswordShowsTheError() {
        showAs("bob")
        tapRow("Change Password")
        field("Current password").performTextInput("not-it")
        field("New password").performTextInput("another1")
        compose.onNodeWithText("Change").performClick()
        // The failure is only shown as a toast, so the test waits for the latest toast text to
        // begin with "Failed".
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Failed") == true }
        // The dialog is still open after the failed change.
        compose.onNodeWithText("Current password").assertExists()
        me("bob") // the old password still logs in
    }

    @Test
    fun aToggleIsStoredAndReadBack() {
        showAs("carol")
        tapRow("Vibration")
        // Waits until the flipped value reaches the stored preference before rebuilding, so the
        // new screen reads it from storage and not from the old composition.
        waitUntil { runBlocking { !container.appPrefs.vibrationEnabledFlow.first() } }
        showSettings()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Vibration"))
        // The switch is matched as a toggleable child of the node that carries the Vibration text.
        waitUntil { has(isToggleable() and hasParent(hasText("Vibration"))) }
        compose.onNode(isToggleable() and hasParent(hasText("Vibration"))).assertIsOff()
    }

    @Test
    fun blockedUsersUnblock() {
        // Bob is created before dave is shown and blocked through the API, so the list loads with
        // one entry.
        val bobId = backend.createUser("bob").getValue("id").jsonPrimitive.content
        showAs("dave")
        backend.call("POST", "api/users/blocks/$bobId", backend.login("dave", "secret1"), "{}")
        tapRow("Blocked Users")
        waitForText("bob")
        compose.onNodeWithText("Unblock").performClick()
        waitForText("No blocked users")
        assertTrue((backend.call("GET", "api/users/blocks", backend.login("dave", "secret1")) as JsonArray).isEmpty())
    }

    @Test
    fun exportIsSharedAsActionSendWithTheChatsText() {
        backend.createUser("bob")
        val bob = backend.login("bob", "secret1")
        showAs("erin")
        val erinId = me("erin").getValue("id").jsonPrimitive.content
        val chat = backend.call("POST", "api/chats", bob, """{"type":"private","member_ids":["$erinId"]}""") as JsonObject
        backend.sendAs(bob, chat.getValue("id").jsonPrimitive.content, "hello from bob")
        tapRow("Chat Backup / Export")
        var chooser: Intent? = null
        // nextStartedActivity hands out each started intent once, so the lambda keeps the result
        // in chooser for use after the wait.
        waitUntil { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The exported file is looked up in the activity's cache directory under the URI's last
        // path segment.
        val text = File(activity.cacheDir, uri.lastPathSegment!!).readText()
        // The file text is passed as the assertion message, so a failure prints what was exported.
        assertTrue(text, "hello from bob" in text)
    }

    @Test
    fun theCacheClears() {
        backend.createUser("frank")
        backend.logInApp("frank")
        // 5000 bytes in the app's cache directory give the cache row a size that is not "0 B".
        val junk = File(backend.app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(5000)) }
        showSettings()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Clear Cache"))
        // Waits until the cache size is shown and is not zero, so the later "0 B" can only come
        // from the clear.
        waitUntil { !has(hasText("files: 0 B", substring = true)) }
        tapRow("Clear Cache")
        waitForText("files: 0 B", substring = true)
        assertFalse(junk.exists())
    }

    @Test
    fun anUpdateOfferAppearsWhenTheServerHasANewerVersion() {
        // The screen text is expected to read as name then code, here "Version 1.0.33 (33) is
        // available.".
        backend.server.latestVersionCode = 33
        backend.server.latestVersionName = "1.0.33"
        showAs("gina")
        tapRow("Check for Updates")
        waitForText("Version 1.0.33 (33) is available.")
        compose.onNodeWithText("Update Now").assertExists()
    }

    @Test
    fun logoutClearsTheToken() {
        showAs("hank")
        tapRow("Log out")
        // Two nodes read "Log out", the row and the confirm button; the dialog ancestor picks the
        // button.
        compose.onNode(hasText("Log out") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitUntil { loggedOut }
        // Checks that both the saved auth and the stored user id are gone, not only that the
        // screen reported logging out.
        assertNull(runBlocking { container.authManager.current() })
        assertNull(runBlocking { container.appPrefs.userIdFlow.first() })
    }
}
