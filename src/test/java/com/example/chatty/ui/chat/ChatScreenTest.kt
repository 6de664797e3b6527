/*
 * Drives the chat screen with Compose UI tests under Robolectric against the test backend, with
 * the app logged in as alice and bob acting over REST or through his own socket. Each test builds
 * its chats with twoUsers or the chat repository and opens the screen with openChat. It then acts
 * on semantics nodes and waits, through waitUntil, waitForText and waitGone, until both the screen
 * and the server's copy of the messages agree. The private helpers wrap the common gestures: the
 * text field, sending, a message's tap menu and long press. serverMessages reads the chat back as
 * bob sees it unless another token is given.
 */
package com.example.chatty.ui.chat

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.example.chatty.container
import com.example.chatty.data.ws.NotificationHelper
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest : ChatTestBase() {
    /**
     * A getter, so the field is looked up again on every use; onNode fails unless exactly one
     * editable node is on screen.
     */
    private val field get() = compose.onNode(hasSetTextAction())
    /**
     * The app's current token, which twoUsers sets by logging the app in as alice; read before
     * that, the !! throws.
     */
    private val aliceToken get() = runBlocking { container.authManager.current() }!!
    /**
     * Sends as alice over REST instead of through the screen, and returns the new message's id
     * from the server's JSON reply.
     */
    private fun aliceSays(chatId: String, text: String) =
        (backend.sendAs(aliceToken, chatId, text) as JsonObject).getValue("id").jsonPrimitive.content
    private fun send() = compose.onNodeWithContentDescription("Send").performClick()
    /**
     * Taps the message to open its menu, then taps the item; both are found by visible text, so
     * each must match a single node.
     */
    private fun menu(text: String, item: String) {
        compose.onNodeWithText(text).performClick()
        compose.onNodeWithText(item).performClick()
    }
    /** Nodes with [text] in view: the list keeps a message that had focus composed out of view. */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().count { !it.boundsInRoot.isEmpty }
    /**
     * A long press starts selection mode, in which later plain taps add messages to the selection.
     */
    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun openingAChatShowsHistoryAndTheFirstUnreadCancelsItsNotificationAndSendsRead() {
        val chat = twoUsers()
        bobSays(chat, "old one")
        // Replaces the all-read value that fresh stored with the first message's created_at.
        runBlocking { container.appPrefs.setLastReadTime(chat, serverMessages(chat).last().str("created_at")!!) }
        bobSays(chat, "new one")
        // The notification is posted directly so the test can check that opening the chat removes
        // it; the shadow NotificationManager lists what is showing.
        NotificationHelper.showMessageNotification(backend.app, chat, "bob", "new one")
        val nm = shadowOf(backend.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, nm.allNotifications.size)

        openChat(chat)
        waitForText("new one")
        compose.onNodeWithText("old one").assertExists()
        compose.onNodeWithText("New messages").assertExists()
        assertEquals(0, nm.allNotifications.size)
        // Read receipts reach the server asynchronously, so the test polls bob's view until every
        // message is read.
        waitUntil { serverMessages(chat).all { it.str("status") == "read" } }
    }

    @Test
    fun reachingTheTopLoadsOlderMessages() {
        val chat = twoUsers()
        // 55 messages are more than the first page of 50, so m54 shows and m0 to m4 are not loaded
        // yet.
        repeat(55) { bobSays(chat, "m$it") }
        openChat(chat)
        waitForText("m54")
        assertEquals(50, screenVm().state.value.messages.size)
        // Reaching index 0, the top, makes the view model fetch the older five.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitUntil { screenVm().state.value.messages.size == 55 }
        // The older page goes in front of the list, so a second scroll to index 0 is needed to
        // bring m0 into view.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitForText("m0")
    }

    @Test
    fun textIsSentWhileTheDraftIsKeptPerChatAndTypingIsSent() {
        val chat = twoUsers()
        // bob's socket records the frames the app sends him, such as typing.
        bobSocket()
        openChat(chat)
        waitForText("online")
        field.performTextInput("draft text")
        // Typing sends bob a typing frame with is_typing true; the match is on the raw JSON text.
        waitUntil { bobFrames.any { "\"typing\"" in it && "\"is_typing\":true" in it } }
        waitUntil { runBlocking { container.appPrefs.getDraft(chat) } == "draft text" }

        // A new activity with a new view model still shows the stored draft.
        openChat(chat)
        waitForText("draft text")
        send()
        waitUntil { serverMessages(chat).any { it.str("text") == "draft text" && it.str("sender_id") == aliceId } }
        waitUntil { screenVm().state.value.messages.any { it.text == "draft text" } }
        // After sending, the draft is cleared both in state, to "", and in preferences, to null.
        assertEquals("", screenVm().state.value.draftText)
        assertEquals(null, runBlocking { container.appPrefs.getDraft(chat) })
    }

    @Test
    fun replyEditAndReact() {
        val chat = twoUsers()
        val question = bobSays(chat, "question")
        // Sent by alice, so the edit below is on her own message.
        aliceSays(chat, "helo")
        openChat(chat)
        waitForText("helo")

        menu("question", "Reply")
        compose.onNodeWithText("Reply to bob").assertExists()
        field.performTextInput("answer")
        send()
        // The answer carries reply_to_id equal to the question's id.
        waitUntil { serverMessages(chat).any { it.str("text") == "answer" && it.str("reply_to_id") == question } }

        menu("helo", "Edit")
        compose.onNodeWithText("Editing message").assertExists()
        // Edit puts "helo" back in the field, so typing " there" appends to it.
        field.performTextInput(" there")
        send()
        waitForText("helo there")
        waitUntil { serverMessages(chat).any { it.str("text") == "helo there" && it.str("edited_at") != null } }

        // The emoji menu item reacts; the chip shows the emoji with a count of 1.
        menu("helo there", "👍")
        waitForText("👍 1")
        // single also proves that the edit left exactly one message with this text.
        waitUntil { serverMessages(chat).single { it.str("text") == "helo there" }.getValue("reactions").jsonArray.size == 1 }
    }

    @Test
    fun pinShowsTheBannerThatScrollsToItAndStarsSingleAndBulk() {
        val chat = twoUsers()
        bobSays(chat, "first")
        // Thirty fillers push "first" out of view, so reaching it needs a scroll, and the banner
        // can be tested by scrolling away.
        repeat(30) { bobSays(chat, "filler $it") }
        openChat(chat)
        waitForText("filler 29")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("first"))
        menu("first", "Pin")
        waitForText("Pinned message")
        // Index 30 is the last of the 31 messages, so "first" scrolls out of view.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(30)
        // The one node in view with "first" is the banner's copy.
        waitUntil { shown("first") == 1 }
        compose.onNodeWithText("Pinned message").performClick()
        // Tapping the banner scrolls the list back, so the message joins the banner's copy in
        // view.
        waitUntil { shown("first") == 2 }

        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(30)
        // One message is starred through its menu and two through selection: the long press
        // selects filler 28 and the tap adds filler 27.
        menu("filler 29", "Star")
        longPress("filler 28")
        compose.onNodeWithText("filler 27").performClick()
        compose.onNodeWithText("2 selected").assertExists()
        compose.onNodeWithContentDescription("Star selected").performClick()
        waitUntil {
            val vault = backend.call("GET", "api/chats/starred/vault", aliceToken) as JsonArray
            // The vault must hold all three, whether starred singly or in bulk; comparing sets
            // ignores order.
            vault.map { it.jsonObject.str("text") }.toSet() == setOf("filler 29", "filler 28", "filler 27")
        }
    }

    @Test
    fun deleteForEveryoneWithConfirmationAndBulkForMe() {
        val chat = twoUsers()
        aliceSays(chat, "mine 1")
        aliceSays(chat, "mine 2")
        bobSays(chat, "theirs")
        openChat(chat)
        waitForText("theirs")

        menu("mine 1", "Delete")
        compose.onNodeWithText("Delete for everyone").performClick()
        waitGone("mine 1")
        // bob still receives the message, flagged deleted.
        waitUntil { serverMessages(chat).first().getValue("deleted").jsonPrimitive.content == "true" }

        longPress("mine 2")
        compose.onNodeWithText("theirs").performClick()
        compose.onNodeWithContentDescription("Delete selected").performClick()
        // With bob's message in the selection, only "Delete for me" is offered.
        compose.onNodeWithText("Delete for everyone").assertDoesNotExist()
        compose.onNodeWithText("Delete for me").performClick()
        waitGone("theirs")
        // Read with alice's token: neither message is left in her view.
        waitUntil { serverMessages(chat, aliceToken).none { it.str("text") == "theirs" || it.str("text") == "mine 2" } }
        // bob's view still has "mine 2", so "for me" removed it for alice alone.
        assertTrue(serverMessages(chat).any { it.str("text") == "mine 2" })
    }

    @Test
    fun selectedMessagesAreForwardedToAnotherChat() {
        val chat = twoUsers()
        // A second private chat, with carol, made through the app's repository to serve as the
        // forward target.
        val carolChat = runBlocking { container.chatRepository.createPrivateChat(userId("carol")).id }
        bobSays(chat, "fwd me")
        openChat(chat)
        waitForText("fwd me")
        longPress("fwd me")
        compose.onNodeWithContentDescription("Forward selected").performClick()
        waitForText("carol")
        compose.onNodeWithText("carol").performClick()
        compose.onNodeWithText("Forward").performClick()
        // Read with alice's token, since the carol chat has only alice and carol as members.
        waitUntil { serverMessages(carolChat, aliceToken).any { it.str("text") == "fwd me" } }
        // Forwarding ends selection mode.
        waitGone("1 selected")
    }

    @Test
    fun atMentionSuggestsGroupMembers() {
        twoUsers()
        val carol = userId("carol")
        // fresh clears the stored draft and read time for the group's id, as twoUsers does for the
        // private chat.
        val group = fresh(runBlocking { container.chatRepository.createGroupChat("team", listOf(bobId, carol)).id })
        openChat(group)
        field.performTextInput("hi @ca")
        waitForText("@carol")
        // "@ca" matches carol only, so bob is not suggested.
        compose.onNode(hasText("bob")).assertDoesNotExist()
        compose.onNodeWithText("@carol").performClick()
        // The suggestion replaces "@ca" with the full mention and a trailing space.
        waitUntil { screenVm().state.value.draftText == "hi @carol " }
        field.performTextInput("bring the rope")
        waitUntil { screenVm().state.value.draftText == "hi @carol bring the rope" }
    }

    @Test
    fun liveUpdatesFromTheOtherMemberAndTheServer() {
        val chat = twoUsers()
        aliceSays(chat, "ping")
        openChat(chat)
        waitForText("ping")

        // bob connects only after the screen is open, so his coming online arrives as a live
        // presence update.
        val bob = bobSocket()
        waitForText("online")
        bob.send("""{"type":"typing","data":{"chat_id":"$chat","is_typing":true}}""")
        waitForText("bob typing…")
        val live = bobSays(chat, "live 1")
        waitForText("live 1")
        // bob's new message clears his typing indicator.
        waitGone("bob typing…")
        // bob's sending marks alice's "ping" read, shown by its read status icon.
        compose.onNode(hasContentDescription("read")).assertExists()

        // Each change bob makes over REST reaches the open screen through alice's socket.
        backend.call("PATCH", "api/chats/$chat/messages/$live", bobToken, """{"text":"live 1 edited"}""")
        waitForText("live 1 edited")
        backend.call("POST", "api/chats/$chat/messages/$live/reactions", bobToken, """{"emoji":"🎉"}""")
        waitForText("🎉 1")
        backend.call("POST", "api/chats/$chat/pin/$live", bobToken, "{}")
        waitForText("Pinned message")
        backend.call("DELETE", "api/chats/$chat/messages/$live?scope=everyone", bobToken)
        // Deleting the pinned message also removes the banner.
        waitGone("live 1 edited")
        waitGone("Pinned message")

        // The server drops every socket, so the screen first shows a lost connection and then
        // clears it once the client reconnects.
        backend.server.dropAllSockets()
        waitUntil { compose.onAllNodes(hasText("Disconnected") or hasText("Connecting…")).fetchSemanticsNodes().isNotEmpty() }
        waitGone("Disconnected")
        waitGone("Connecting…")
        waitUntil { !screenVm().state.value.loading } // the reload on reconnect

        val adminToken = backend.login("admin", "admin-pass")
        backend.call("POST", "api/admin/users/$aliceId/ban", adminToken, """{"reason":"spam"}""")
        // The admin's ban reaches the open screen with its reason.
        waitForText("Account banned: spam")
    }
}
