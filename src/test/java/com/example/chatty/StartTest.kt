package com.example.chatty

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.example.chatty.ui.chat.CallActivity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val backend = TestBackend()
    private val app get() = backend.app

    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test
    fun aCallOfferWhileInFrontOpensTheCallPageWithTheTokenAndTheCallType() {
        backend.createUser("alice"); val bob = backend.createUser("bob")
        backend.logInApp("alice")
        val token = runBlocking { container.authManager.current() }!!
        val chat = runBlocking { container.chatRepository.createPrivateChat(bob.getValue("id").jsonPrimitive.content) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        container.webSocketClient.connect(token)
        backend.await("the connection") { container.webSocketClient.isConnected() }

        // The server may not have registered the app's socket yet when the first offer arrives: offer again each second.
        val bobToken = backend.login("bob", "secret1")
        var polls = 0
        backend.await("the offer") {
            if (polls++ % 50 == 0) backend.sendFrameAs(bobToken, """{"type":"call_offer","data":{"chat_id":"${chat.id}","call_type":"video"}}""")
            container.webSocketClient.activeIncomingCall.value != null
        }
        backend.await("the call activity") { shadowOf(app).peekNextStartedActivity()?.component?.className == CallActivity::class.java.name }
        val call = Robolectric.buildActivity(CallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        lateinit var web: WebView
        backend.await("the call page") { call.window.decorView.webView()?.also { web = it }?.let { shadowOf(it).lastLoadedUrl } != null }

        val url = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertEquals(backend.server.url, "${url.scheme}://${url.authority}")
        assertEquals(token, url.getQueryParameter("token"))
        assertEquals("video", url.getQueryParameter("call_type"))
        assertEquals("true", url.getQueryParameter("incoming"))
    }
}
