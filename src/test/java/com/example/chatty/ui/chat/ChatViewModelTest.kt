/*
 * Tests ChatViewModel on its own, with no screen: each view model is built directly, waited on
 * until its first load ends, and checked through its state flow. Users and messages come from
 * ChatTestBase's helpers, and Robolectric's main looper is advanced by hand where timers or posted
 * updates matter. Every view model made is kept in a list, so its scope can be cancelled after the
 * test.
 */
package com.example.chatty.ui.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest : ChatTestBase() {
    /**
     * Polls through backend.await, since no composed screen is there to settle.
     */
    private fun until(condition: () -> Boolean) = backend.await("the view model's state", condition)
    private val made = mutableListOf<ChatViewModel>()
    private fun loaded(chatId: String) = ChatViewModel(chatId).also { vm -> made += vm; until { !vm.state.value.loading } }

    /** No screen clears these view models: their work stops here, before the main looper is emptied. */
    @After fun stopViewModels() = made.forEach { it.viewModelScope.cancel() }
    private fun ChatViewModel.texts() = state.value.messages.map { it.text }

    @Test
    fun messagesAreKeptOnceAndInCreatedAtOrder() {
        val chat = twoUsers()
        // With a page of 50, the first load of 52 messages holds m2 to m51.
        repeat(52) { bobSays(chat, "m$it") }
        val vm = loaded(chat)
        assertEquals((2..51).map { "m$it" }, vm.texts())
        // A REST reply and the socket's copy of the same message meet in the list.
        vm.viewModelScope.launch { vm.sendText(false, "once", null) }
        until { "once" in vm.texts() }
        // The older page comes in front of the loaded one.
        vm.loadMore(vm.state.value.messages.first().createdAt)
        until { vm.state.value.messages.size == 53 }
        // Gives late updates time to arrive and run on the main looper, so a second copy of "once"
        // would show up in the exact check.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("m0", "m1") + (2..51).map { "m$it" } + "once", vm.texts())
        val times = vm.state.value.messages.map { it.createdAt }
        // Checks that createdAt, the list's order key, ascends.
        assertEquals(times.sorted(), times)
    }

    @Test
    fun anotherReadersReceiptUpgradesOwnMessagesToRead() {
        val chat = twoUsers()
        val vm = loaded(chat)
        vm.updateDraft("mine")
        vm.sendText()
        until { vm.state.value.messages.any { it.text == "mine" } }
        // single also shows that no other message is in the list.
        assertTrue(vm.state.value.messages.single().status != "read")
        bobSays(chat, "seen it") // sending reads what came before
        until { vm.state.value.messages.first { it.text == "mine" }.status == "read" }
    }

    @Test
    fun typingShowsUntilFiveSecondsPassWithoutAnother() {
        val chat = twoUsers()
        val vm = loaded(chat)
        val bob = bobSocket()
        until { vm.state.value.chat?.members?.any { it.user.isOnline } == true }
        bob.send("""{"type":"typing","data":{"chat_id":"$chat","is_typing":true}}""")
        until { vm.state.value.typingUsers == setOf("bob") }
        // Bob's typing stays shown at 4.9 seconds and is gone 0.2 seconds later, past five.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS)
        assertEquals(setOf("bob"), vm.state.value.typingUsers)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(emptySet<String>(), vm.state.value.typingUsers)
    }

    @Test
    fun textGoesOverRestWhenTheSocketRefusesIt() {
        // No socket is connected, so sending has to fall back to REST.
        val chat = twoUsers(connect = false)
        val vm = loaded(chat)
        vm.updateDraft("  over rest ")
        vm.sendText()
        // The draft is cleared at once, before the send finishes.
        assertEquals("", vm.state.value.draftText)
        // The text arrives trimmed of its spaces.
        until { vm.texts() == listOf("over rest") }
        assertTrue(serverMessages(chat).any { it.str("text") == "over rest" && it.str("sender_id") == aliceId })
    }
}
