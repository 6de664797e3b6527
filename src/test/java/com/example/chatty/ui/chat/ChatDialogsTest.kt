/*
 * Robolectric tests that open the chat's info screen and top-bar menu dialogs and check both what
 * they show and what the server stores. Tests build chats with ChatTestBase's helpers and open
 * them. menu picks an Options entry, inDialog finds text inside a dialog, and serverChat reads a
 * chat back from the server's chat list as a given user. Coil's crossfade is turned off before
 * each test, and the default wallpaper is reset after each one.
 */
package com.example.chatty.ui.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import coil.Coil
import org.junit.Before
import org.junit.After
import com.example.chatty.ChattyApp
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.chatty.container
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
import org.robolectric.annotation.Config
import java.io.File

/** The dialogs the chat's top bar and title open, each reached as a user would. */
@RunWith(RobolectricTestRunner::class)
class ChatDialogsTest : ChatTestBase() {
    /**
     * The token the app currently holds, read again on each use; the tests pass it where alice's
     * view of the server is wanted.
     */
    private val aliceToken get() = runBlocking { container.authManager.current() }!!
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText(item).performClick()
    }
    /**
     * Restricting the search to dialog descendants tells a dialog's text apart from the same text
     * in the chat behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** The chat as [token]'s user sees it in the server's chat list. */
    private fun serverChat(chatId: String, token: String = aliceToken) =
        (backend.call("GET", "api/chats", token) as JsonArray).map { it.jsonObject }.single { it.str("id") == chatId }

    /** Robolectric's clock stands still while Compose waits for idle, so an image's crossfade would never end. */
    @Before fun noCrossfade() = Coil.setImageLoader(ChattyApp.instance.newImageLoader().newBuilder().crossfade(false).build())

    /** The settings outlive a test in this process: no later chat gets this class's wallpaper. */
    @After fun clearDefaultWallpaper() = runBlocking { container.appPrefs.setDefaultWallpaper(null) }

    @Test
    fun contactInfoCallsThePeer() {
        val chat = twoUsers()
        openChat(chat)
        compose.onNodeWithContentDescription("Chat info").performClick()
        // The call buttons are labelled "Голос" and "Видео"; waiting for one means the info screen
        // is up.
        waitForText("Голос")
        compose.onNodeWithText("Видео").performClick()
        val intent = shadowOf(backend.app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component!!.className)
        assertEquals(chat, intent.getStringExtra("chat_id"))
        assertEquals("video", intent.getStringExtra("call_type"))
        assertEquals(bobId, intent.getStringExtra("target_user_id"))
        assertEquals("bob", intent.getStringExtra("target_user_name"))
        // With true as the default, this fails unless the app sets the extra to false.
        assertEquals(false, intent.getBooleanExtra("is_incoming", true))
        compose.onNodeWithText("Голос").performClick()
        // Each press starts a new activity; the "Голос" button sends call_type audio.
        assertEquals("audio", shadowOf(backend.app).nextStartedActivity.getStringExtra("call_type"))
    }

    @Test
    fun contactInfoShowsStorageAndPinsMutesAndClears() {
        val chat = twoUsers()
        bobSays(chat, "hi there")
        openChat(chat)
        compose.onNodeWithContentDescription("Chat info").performClick()
        waitForText("8 B") // the storage row: the text of "hi there"
        compose.onNodeWithText("Закрепить").performScrollTo().performClick()
        // str gives the field as text, so a true flag reads as "true".
        waitUntil { serverChat(chat).str("is_pinned") == "true" }
        waitForText("Закреплён")
        compose.onNodeWithText("Уведомления").performScrollTo().performClick()
        waitUntil { serverChat(chat).str("is_muted") == "true" }
        compose.onNodeWithText("Очистить чат").performScrollTo().performClick()
        // The first click opens a confirmation, and "Очистить" confirms it.
        compose.onNodeWithText("Очистить").performClick()
        waitGone("hi there")
        // Alice's view of the chat is empty, while serverMessages' default view still has bob's
        // message, so clearing does not delete it for both users.
        assertEquals(0, serverMessages(chat, aliceToken).size)
        assertEquals(1, serverMessages(chat).size)
    }

    @Test
    fun hubListsMembersDocsAndLinksAndFiltersBySender() {
        val chat = twoUsers()
        runBlocking {
            val file = File.createTempFile("notes", ".txt").apply { writeText("notes") }
            // Alice's document goes through the app's own repository, so it is uploaded and sent
            // as her.
            val media = container.chatRepository.uploadMedia(file, "document", "text/plain")
            container.chatRepository.sendMessage(chat, "document", text = "notes.txt", mediaId = media.id)
        }
        bobSays(chat, "see https://example.com/page")
        // Bob sends an image directly through the API, with a URL as its media_id.
        backend.call("POST", "api/chats/$chat/messages", bobToken, """{"type":"image","text_body":"pic.png","media_id":"https://pics.example/pic.png"}""")
        openChat(chat)
        menu("Message Tools")
        // Waits until bob is listed inside the dialog, not just in the chat behind it.
        waitUntil { compose.onAllNodes(hasText("bob") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        inDialog("alice").assertExists()
        compose.onNodeWithText("Links").performClick()
        waitForText("example.com")
        // A link that no app on the device opens leaves the dialog as it is.
        shadowOf(backend.app).checkActivities(true)
        inDialog("example.com").performClick()
        // The dialog is still shown, so the failed open is handled inside it.
        inDialog("example.com").assertExists()
        compose.onNodeWithText("Docs").performClick()
        inDialog("notes.txt").assertExists()
        compose.onNodeWithText("Members").performClick()
        // A long press on bob filters the lists to his messages.
        inDialog("bob").performTouchInput { longClick() }
        compose.onNodeWithText("Docs").performClick()
        waitForText("No shared documents yet") // bob's image is no document
    }

    @Test
    @Config(qualifiers = "h800dp") // the theme dialog's gallery button fits
    fun wallpaperAndColourAreStoredAndTheDefaultIsDrawnWhenTheChatHasNone() {
        val chat = twoUsers()
        openChat(chat)
        menu("Change Theme")
        compose.onNodeWithContentDescription("Wallpaper 2").performClick()
        compose.onNodeWithContentDescription("Colour #E8F5E9").performClick()
        compose.onNodeWithText("Save").performClick()
        // Wallpaper 2 is stored as the path of a bundled asset.
        waitUntil { serverChat(chat).str("wallpaper") == "file:///android_asset/wallpapers/wallpaper_2.png" }
        assertEquals("#E8F5E9", serverChat(chat).str("theme_color"))
        // The server stores the theme first, and the screen's state changes afterwards.
        waitUntil { screenVm().state.value.chat!!.wallpaper != null } // the screen takes the theme once the server's reply is in
        assertEquals("file:///android_asset/wallpapers/wallpaper_2.png", screenVm().state.value.chat!!.wallpaper)
        // A gallery image is copied into the app's files, and the copy is stored.
        TestFiles.install(backend.app)
        menu("Change Theme")
        compose.onNodeWithText("From gallery").performClick()
        pickerResult(Intent().setData(TestFiles.uri("a.png")))
        // The copy is made off the main thread, so the test waits for a non-empty file before
        // saving.
        waitUntil { File(activity.filesDir, "wallpapers").listFiles().orEmpty().any { it.length() > 0 } } // copied off the main thread
        compose.onNodeWithText("Save").performClick()
        waitUntil { serverChat(chat).str("wallpaper")!!.contains("/files/wallpapers/gallery_") }
        // The stored path points at the copy, whose content is the provider's "file body".
        assertEquals("file body", File(Uri.parse(serverChat(chat).str("wallpaper")).path!!).readText())
        // A chat with none of its own shows the settings' default.
        val other = runBlocking { container.chatRepository.createPrivateChat(userId("carol")).id }
        // Set before opening, so the chat screen starts with this default.
        runBlocking { container.appPrefs.setDefaultWallpaper("file:///android_asset/wallpapers/wallpaper_1.png") }
        openChat(other)
        waitUntil { compose.onAllNodes(hasContentDescription("Chat wallpaper")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun exportShowsTheCountAndCopiesTheText() {
        val chat = twoUsers()
        bobSays(chat, "one")
        bobSays(chat, "two")
        openChat(chat)
        menu("Export Chat")
        // Both of bob's messages are counted.
        waitForText("2 messages • Ready to share")
        compose.onNodeWithText("Copy").performClick()
        val clip = (backend.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text ends with the last message, written as sender: text.
        assertTrue(clip.getItemAt(0).text.toString().endsWith("bob: two"))
    }

    @Test
    fun searchInChatFiltersTheMessages() {
        val chat = twoUsers()
        bobSays(chat, "apple pie")
        bobSays(chat, "banana")
        openChat(chat)
        waitForText("banana")
        menu("Search Messages")
        // The query is typed in upper case, and apple pie must still match, so the search ignores
        // case.
        compose.onNode(hasSetTextAction() and hasText("Search in chat")).performTextInput("APPLE")
        waitGone("banana")
        compose.onNodeWithText("apple pie").assertExists()
    }

    @Test
    fun ownerEditsTheGroupChangesRolesRemovesAndAddsMembers() {
        twoUsers()
        val carolId = userId("carol")
        userId("dave")
        // Alice creates the group here, so she is its owner.
        val group = runBlocking { container.chatRepository.createGroupChat("Team", listOf(bobId, carolId)).id }
        openChat(group)
        compose.onNodeWithContentDescription("Chat info").performClick()
        waitForText("Group settings")
        // The first Make admin button is bob's, as the wait on his role confirms.
        compose.onAllNodesWithText("Make admin")[0].performScrollTo().performClick()
        waitUntil { serverChat(group).members()["bob"] == "admin" }
        compose.onNodeWithContentDescription("Remove carol").performScrollTo().performClick()
        waitUntil { "carol" !in serverChat(group).members() }
        // Typing "dav", part of the name, finds dave by search.
        compose.onNode(hasSetTextAction() and hasText("Add member")).performScrollTo().performTextInput("dav")
        waitForText("dave (@dave)")
        compose.onNodeWithText("dave (@dave)").performScrollTo().performClick()
        waitUntil { "dave" in serverChat(group).members() }
        compose.onNode(hasSetTextAction() and hasText("Team")).performScrollTo().performTextReplacement("Renamed")
        compose.onNodeWithText("Only admins send messages").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Saving closes the dialog, so its heading disappears.
        waitGone("Group settings")
        assertEquals("Renamed", serverChat(group).str("title"))
        assertEquals("true", serverChat(group).str("only_admins_send"))
    }

    /** Only owners and admins may send where only admins send; a member sees the banner, and leaves. */
    @Test
    fun readOnlyBannerFollowsTheRoleAndLeavingGoesBack() {
        twoUsers()
        // Bob creates the group, so alice joins it as a plain member.
        val group = (backend.call("POST", "api/chats", bobToken, """{"type":"group","title":"News","member_ids":["$aliceId"]}""") as JsonObject).str("id")!!
        backend.call("PATCH", "api/chats/$group", bobToken, """{"only_admins_send":true}""")
        openChat(group)
        // As a member of an admins-only group, alice sees the banner.
        waitForText("You can't send messages in this chat")
        backend.call("PATCH", "api/chats/$group/members/$aliceId/role", bobToken, """{"role":"admin"}""")
        // Once bob makes her admin through the API, the screen drops the banner without a reload.
        waitGone("You can't send messages in this chat")
        compose.onNodeWithContentDescription("Chat info").performClick()
        compose.onNodeWithText("Leave group").performScrollTo().performClick()
        // Leaving the group navigates back once.
        waitUntil { backs == 1 }
        // Checked as bob, who stays in the group.
        assertTrue(aliceId !in serverChat(group, bobToken)["members"]!!.jsonArray.map { it.jsonObject.str("user_id") })
    }

    /**
     * Maps each member's username to their role, so the tests can look a member up by name.
     */
    private fun JsonObject.members() =
        getValue("members").jsonArray.associate { m -> m.jsonObject.getValue("user").jsonObject.str("username") to m.jsonObject.str("role") }
}
