/*
 * Checks under Robolectric what the app's start leaves behind: the application registered as
 * ChattyApp.instance, its container reachable through the top-level container, and the three
 * notification channels. It then checks that AuthManager and AppPrefs keep values across separate
 * instances built on the same context. Each read therefore goes through a fresh object that cannot
 * be holding the value in memory.
 */
package com.example.chatty

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.chatty.data.auth.AuthManager
import com.example.chatty.data.local.AppPrefs
import com.example.chatty.data.ws.NotificationHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<ChattyApp>()

    @Test
    fun appStartBuildsContainerAndNotificationChannels() {
        assertSame(app, ChattyApp.instance)
        assertSame(app.container, container)
        // The API service the container exposes must be the very object its client holds, so both
        // ways of reaching it give one instance.
        assertSame(container.apiClient.service, container.apiService)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (id in listOf(NotificationHelper.CHANNEL_MESSAGES, NotificationHelper.CHANNEL_CALLS, NotificationHelper.CHANNEL_SERVICE)) {
            // The channel id is passed as the failure message, so a failure names the missing
            // channel.
            assertNotNull(id, nm.getNotificationChannel(id))
        }
    }

    @Test
    fun tokenIsKeptForANewAuthManagerUntilCleared() = runBlocking {
        // Each line builds a new AuthManager, so the read passes only if save persisted the token.
        AuthManager(app).save("token-1")
        assertEquals("token-1", AuthManager(app).current())
        AuthManager(app).clear()
        assertNull(AuthManager(app).current())
    }

    @Test
    fun settingsAreReadBackByANewAppPrefs() = runBlocking {
        AppPrefs(app).setServerUrl("http://127.0.0.1:9")
        AppPrefs(app).setDraft("c1", "hello")
        AppPrefs(app).setUserId("u1")
        val prefs = AppPrefs(app)
        assertEquals("http://127.0.0.1:9", prefs.serverUrlFlow.first())
        assertEquals("hello", prefs.draftFlow("c1").first())
        assertEquals("u1", prefs.userIdFlow.first())
        // Blank drafts and a null id remove the entries, as the chat and logout paths pass them.
        prefs.setDraft("c1", null)
        prefs.setUserId(null)
        prefs.setServerUrl(null)
        assertNull(AppPrefs(app).draftFlow("c1").first())
        assertNull(AppPrefs(app).userIdFlow.first())
        // The language was never written in this test, so its flow yields the default "system".
        assertEquals("system", AppPrefs(app).languageFlow.first())
    }
}
