/*
 * Checks that repository calls whose replies carry no body still report a failed HTTP status. With
 * alice signed in, clearing a chat, muting a chat and deleting a broadcast list, each with an id
 * the server does not know, must throw Retrofit's HttpException rather than return normally.
 */
package com.example.chatty.data.repo

import com.example.chatty.TestBackend
import com.example.chatty.container
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    @get:Rule val backend = TestBackend()

    @Test
    fun statusOnlyCallsReportAFailedStatus() {
        backend.createUser("alice")
        backend.logInApp("alice")
        val repo = container.chatRepository
        // runBlocking sits inside the lambda so that the exception leaves the coroutine and
        // reaches assertThrows.
        assertThrows(HttpException::class.java) { runBlocking { repo.clearChat("no-such-chat") } }
        assertThrows(HttpException::class.java) { runBlocking { repo.updateChatPreferences("no-such-chat", isMuted = true) } }
        assertThrows(HttpException::class.java) { runBlocking { repo.deleteBroadcast("no-such-list") } }
    }
}
