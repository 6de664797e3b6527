/*
 * Tests the chat list screen and ChatListViewModel against the test backend under Robolectric,
 * without ChatTestBase. showAs logs a user into the app, connects the app's socket and composes
 * ChatListScreen in a new activity. The navigation callbacks only append markers such as
 * "chat:<id>" to reached, so a test checks where a tap led by reading that list. Other users act
 * through REST calls or a raw socket, and results are checked both on screen and in the server's
 * JSON. closeScreen destroys the activity after each test and drains the main looper.
 */
package com.example.chatty.ui.chats

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.chatty.TestBackend
import com.example.chatty.container
import com.example.chatty.settle
import com.example.chatty.util.TimeFormat
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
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
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import com.example.chatty.ui.theme.ChattyTheme

@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    /**
     * Order 0 makes the backend the outer rule, set up before the compose rule and torn down after
     * it.
     */
    @get:Rule(order = 0) val backend = TestBackend()
    @get:Rule(order = 1) val compose = backend.composeRule()

    /**
     * Navigation markers in the order the screen asked for them.
     */
    private val reached = mutableListOf<String>()
    /**
     * The app's token, set by showAs, so REST checks see what the logged-in user sees.
     */
    private lateinit var token: String
    private var shown: ActivityController<ComponentActivity>? = null

    private fun id(user: JsonObject) = user.getValue("id").jsonPrimitive.content
    /**
     * Casts any JSON element to an object; throws when the key is absent.
     */
    private fun str(o: Any, key: String) = (o as JsonObject).getValue(key).jsonPrimitive.content

    /** Logs [username] into the app, connects its socket as NavGraph does, and shows the chat list. */
    private fun showAs(username: String, password: String = "secret1") {
        backend.logInApp(username, password)
        token = runBlocking { container.authManager.current() }!!
        // Connected before the screen is composed, so live frames reach the list from the start.
        container.webSocketClient.connect(token)
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shown!!.get().setContent {
            ChattyTheme {
                // The callbacks navigate nowhere; they only record.
                ChatListScreen(onOpenChat = { reached += "chat:$it" }, onOpenSettings = { reached += "settings" }, onLoggedOut = { reached += "loggedOut" })
            }
        }
    }

    /**
     * Closes the screen so its view model's calls stop, then runs what they left on the main looper:
     * a preference write they began waits there, and would block the next test's writes.
     */
    @After
    fun closeScreen() {
        shown?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper()
    }

    private fun waitUntil(condition: () -> Boolean) = compose.settle(condition)
    /**
     * With substring set, nodes whose text contains the given text also count.
     */
    private fun count(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size
    private fun waitForText(text: String, substring: Boolean = false) = waitUntil { count(text, substring) > 0 }
    private fun waitGone(text: String) = waitUntil { count(text) == 0 }
    /**
     * Takes the first clickable match, as the same text can appear in several nodes.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    /**
     * Finds the editable field by its label text.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    private fun menu(item: String) {
        // Opens the overflow menu by its content description, then picks the item by text.
        compose.onNode(hasContentDescription("Más")).performClick()
        click(item)
    }
    /**
     * The chats as the owner of the given token sees them on the server.
     */
    private fun chatsOf(token: String) = backend.call("GET", "api/chats", token) as JsonArray
    private fun longPress(text: String, item: String) {
        // A long press opens the chat's menu; the item is then tapped.
        compose.onNode(hasText(text)).performTouchInput { longClick() }
        click(item)
    }

    /** alice and bob, and a private chat bob starts with alice; returns bob's token, the chat id and alice's id. */
    private fun aliceAndBobChat(): Triple<String, String, String> {
        val alice = id(backend.createUser("alice")); backend.createUser("bob")
        val bobToken = backend.login("bob", "secret1")
        // bob creates the chat over REST before alice logs in, so it is already listed when her
        // screen opens.
        return Triple(bobToken, str(backend.call("POST", "api/chats", bobToken, """{"type":"private","member_ids":["$alice"]}"""), "id"), alice)
    }

    @Test
    fun listShowsTitlePreviewAndTimeFollowsTheSocketAndOpensAChat() {
        val (bobToken, chatId, alice) = aliceAndBobChat()
        val sent = backend.sendAs(bobToken, chatId, "hello alice")
        showAs("alice")
        waitForText("hello alice")
        // The shown time is the message's created_at formatted by TimeFormat.
        waitForText(TimeFormat.format(str(sent, "created_at")))
        waitForText("Connected")

        // A chat_created frame refreshes the list (a message frame would also post a notification,
        // whose id NotificationHelper keeps for the rest of the run).
        backend.call("POST", "api/chats", bobToken, """{"type":"group","title":"Team","member_ids":["$alice"]}""")
        waitForText("Team")
        // Tapping bob's chat records exactly one navigation, to that chat's id.
        click("bob")
        assertEquals(listOf("chat:$chatId"), reached)
    }

    @Test
    fun callsTabListsTheCallLog() {
        val (bobToken, chatId) = aliceAndBobChat()
        val url = backend.server.url.replaceFirst("http", "ws") + "/ws?token=$bobToken"
        // A raw socket for bob, with a listener that does nothing, as only the frames he sends
        // matter here.
        val sock = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {})
        sock.send("""{"type":"call_offer","data":{"chat_id":"$chatId","call_type":"video"}}""")
        sock.send("""{"type":"call_reject","data":{"chat_id":"$chatId"}}""")
        // The log is written asynchronously, so the test waits for the rejected call before
        // showing the screen.
        backend.await("the call log") { (backend.call("GET", "api/calls", bobToken) as JsonArray).any { str(it, "status") == "rejected" } }
        // Closes normally with code 1000.
        sock.close(1000, null)
        showAs("alice")
        click("Calls")
        // alice was called, so she sees an incoming video call with its rejected status.
        waitForText("incoming video call · rejected")
    }

    @Test
    fun filtersShowUnreadGroupsArchivedAndLockedChats() {
        val (bobToken, chatId, alice) = aliceAndBobChat()
        val carol = backend.createUser("carol"); val dave = backend.createUser("dave")
        backend.sendAs(bobToken, chatId, "unread one")
        backend.call("POST", "api/chats", bobToken, """{"type":"group","title":"Team","member_ids":["$alice"]}""")
        val aliceToken = backend.login("alice", "secret1")
        // alice archives her chat with carol and locks her chat with dave.
        for ((user, action) in listOf(carol to "archive", dave to "lock")) {
            val c = backend.call("POST", "api/chats", aliceToken, """{"type":"private","member_ids":["${id(user)}"]}""")
            backend.call("POST", "api/chats/${str(c, "id")}/$action", aliceToken, "{}")
        }
        showAs("alice")
        // For each filter, the chat titles it must show; every other title must be gone.
        val shown = mapOf("All" to listOf("bob", "Team"), "Unread" to listOf("bob"), "Groups" to listOf("Team"), "Archived" to listOf("carol"), "Locked" to listOf("dave"))
        for ((filter, titles) in shown) {
            click(filter)
            titles.forEach { waitForText(it) }
            (listOf("bob", "Team", "carol", "dave") - titles).forEach { waitGone(it) }
        }
    }

    @Test
    fun longPressPinsMarksUnreadArchivesAndLocksAChat() {
        aliceAndBobChat()
        showAs("alice")
        waitForText("bob")
        longPress("bob", "Pin")
        // A pinned chat shows an icon described as "Pinned".
        waitUntil { compose.onAllNodes(hasContentDescription("Pinned")).fetchSemanticsNodes().isNotEmpty() }
        longPress("bob", "Mark as unread")
        // Marking as unread shows the count 1.
        waitForText("1")
        longPress("bob", "Archive")
        // An archived chat leaves the main list and shows under Archived.
        waitGone("bob")
        click("Archived")
        waitForText("bob")
        longPress("bob", "Lock")
        waitGone("bob")
        click("Locked")
        waitForText("bob")
    }

    @Test
    fun searchOpensAFoundMessagesChatAndStartsAChatWithAFoundUser() {
        val (bobToken, chatId) = aliceAndBobChat()
        backend.createUser("carol")
        backend.sendAs(bobToken, chatId, "the secret plan")
        showAs("alice")
        compose.onNode(hasContentDescription("Buscar")).performClick()
        type("Search users and messages", "plan")
        // Waits for a clickable result, since the query's text itself can also match.
        waitUntil { compose.onAllNodes(hasText("the secret plan") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        click("the secret plan")
        assertEquals(listOf("chat:$chatId"), reached)

        // Replacing the query searches for users.
        compose.onNode(hasSetTextAction()).performTextReplacement("car")
        waitForText("@carol")
        click("@carol")
        waitUntil { reached.size == 2 }
        // The new chat id comes from the second marker, and the server lists that chat with the
        // title carol.
        val started = chatsOf(token).single { str(it, "id") == reached[1].removePrefix("chat:") }
        assertEquals("carol", str(started, "title"))
    }

    @Test
    fun aSearchThatEndsAfterANewerOneLeavesTheNewerResults() {
        backend.createUser("alice"); backend.createUser("bob"); backend.createUser("bobby")
        backend.logInApp("alice")
        // Holds only the request for "b"; the one for "bobb" has another query and goes through.
        val release = backend.holdCalls { it.startsWith("/api/users?q=b&") }
        val vm = ChatListViewModel()
        fun found() = vm.state.value.searchResults.map { it.username }
        try {
            // Both queries are issued back to back, so the "b" search starts first but is still
            // held when "bobb" finishes.
            vm.updateSearchQuery("b")
            vm.updateSearchQuery("bobb")
            backend.await("bobby") { found() == listOf("bobby") }
            release.countDown()
            // Waits for the HTTP dispatcher to have no running calls, meaning the held search has
            // returned.
            backend.await("the held search") { container.apiClient.client.dispatcher.runningCallsCount() == 0 }
            // Runs any state update the late reply posted, so the check below sees it.
            ShadowLooper.idleMainLooper()
            assertEquals(listOf("bobby"), found())
        } finally {
            // The view model has no screen to clear it, so its scope is cancelled here.
            vm.viewModelScope.cancel()
        }
    }

    @Test
    fun addFriendShowsMySpecialIdToCopyAndAsQrAndAddsTheFriendsChat() {
        val mine = str(backend.createUser("alice"), "special_id"); val bob = backend.createUser("bob")
        showAs("alice")
        compose.onNode(hasContentDescription("New chat")).performClick()
        click("Add friend by special ID")
        waitForText(mine)
        click("Copy")
        val clipboard = backend.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts exactly the shown special ID on the clipboard.
        assertEquals(mine, clipboard.primaryClip!!.getItemAt(0).text.toString())
        click("QR Code")
        waitUntil { compose.onAllNodes(hasContentDescription("QR code")).fetchSemanticsNodes().isNotEmpty() }
        click("Close")
        // The ID is typed with a leading space and in lower case, and bob is still found.
        type("Friend's special ID", " " + str(bob, "special_id").lowercase())
        click("Add")
        waitForText("bob")
        // Adding the friend leaves alice with exactly one chat on the server.
        assertEquals(1, chatsOf(token).size)
    }

    @Test
    fun newGroupWithATitleAndAPickedMemberIsCreatedAndOpened() {
        backend.createUser("alice"); val bob = backend.createUser("bob")
        showAs("alice")
        compose.onNode(hasContentDescription("New chat")).performClick()
        click("New group")
        type("Group title", "Team")
        type("Search users and messages", "bo")
        waitForText("bob")
        click("bob")
        click("Create")
        waitUntil { reached.isNotEmpty() }
        // The id from the first navigation names the group on the server.
        val group = chatsOf(token).single { str(it, "id") == reached[0].removePrefix("chat:") }.jsonObject
        assertEquals("Team", str(group, "title"))
        // The picked member is among the group's members.
        assertTrue(group.getValue("members").jsonArray.any { str(it, "user_id") == id(bob) })
    }

    @Test
    fun menuOpensSettingsStarredVaultAndLinkedDevicesOffersNoAdminItemToAUserAndLogsOut() {
        val (bobToken, chatId) = aliceAndBobChat()
        val starred = str(backend.sendAs(bobToken, chatId, "keep this"), "id")
        backend.sendAs(bobToken, chatId, "later")
        // alice stars the message over REST before the screen opens.
        backend.call("POST", "api/chats/$chatId/messages/$starred/star", backend.login("alice", "secret1"), "{}")
        showAs("alice")
        waitForText("later")
        menu("Settings")
        assertEquals(listOf("settings"), reached)
        menu("Starred messages")
        // The menu of a user who is not an admin offers no Admin panel item.
        assertEquals(0, count("Admin panel"))
        waitForText("keep this")
        click("keep this")
        // Tapping a starred message opens its chat.
        assertEquals("chat:$chatId", reached.last())
        menu("Linked devices")
        // Matches part of the device's label.
        waitForText("Android Phone (robolectric)", substring = true)
        click("Close")

        menu("Log out")
        // The second Log out confirms in a dialog.
        click("Log out")
        waitUntil { "loggedOut" in reached }
        // Logging out clears the app's token.
        assertNull(runBlocking { container.authManager.current() })
    }

    @Test
    fun broadcastListIsCreatedSentToItsRecipientsChatsAndDeleted() {
        backend.createUser("alice"); backend.createUser("bob"); backend.createUser("carol")
        showAs("alice")
        menu("Broadcast lists")
        click("New list")
        type("List title", "Friends")
        for (name in listOf("bob", "carol")) {
            // Each name is searched in turn, and its toggleable row is ticked.
            compose.onNode(hasSetTextAction() and hasText("Search users and messages")).performTextReplacement(name)
            waitUntil { compose.onAllNodes(hasText(name) and isToggleable()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText(name) and isToggleable()).performClick()
        }
        click("Create list")
        // The list shows its recipient count.
        waitForText("2 recipients")
        click("Friends")
        type("Message", "news for all")
        click("Send")
        waitForText("Sent to 2 chats")
        for (name in listOf("bob", "carol")) {
            // Each recipient has exactly one chat, and its last message is the broadcast.
            val last = chatsOf(backend.login(name, "secret1")).single().jsonObject.getValue("last_message")
            assertEquals("news for all", str(last, "text"))
        }
        compose.onNode(hasContentDescription("Delete Friends")).performClick()
        waitGone("Friends")
    }

    @Test
    fun adminSetsAPendingUsersSpecialIdAndApprovesThemInTheSheet() {
        // With approve set to false, dave stays pending.
        backend.createUser("dave", approve = false)
        showAs(TestBackend.ADMIN, TestBackend.ADMIN_PASSWORD)
        menu("Admin panel")
        waitForText("pending 1", substring = true)
        // The per-user list loads after the counts.
        waitForText("dave (@dave)", substring = true) // the list comes after the counts
        click("Set special ID")
        compose.onNode(hasSetTextAction() and hasText("Special ID")).performTextReplacement("dave42")
        click("Save")
        // The list shows the special ID in upper case.
        waitForText("· DAVE42", substring = true)
        click("Approve")
        waitForText("No pending users")
        val user = (backend.call("GET", "api/admin/users?q=dave", token) as JsonArray).single()
        // The server now has dave active with the upper-cased special ID.
        assertEquals(listOf("active", "DAVE42"), listOf(str(user, "status"), str(user, "special_id")))
    }
}
