package com.example.chatty

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.example.chatty.data.local.AppPrefs
import com.example.chatty.stubs.ChatServer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Starts the replacement server of stubs/ on a free loopback port, signs the app out, points the
 * app's server-URL setting at the server and runs the app's start again, so that the container is
 * built from the setting as at a real start. [call] acts on the server as another party would.
 */
class TestBackend : ExternalResource() {
    val server = ChatServer(ADMIN, ADMIN_PASSWORD)
    val app: ChattyApp get() = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient()

    /**
     * Compose applies state written outside a composition from a call it posts to the main looper,
     * and posts again only once that call ran. Robolectric empties the looper after each test, so a
     * call dropped there stops those writes from ever showing in later tests of the same process;
     * each test therefore posts its own.
     */
    private var applyWrites: ObserverHandle? = null

    /**
     * Where the effects of the screens a test shows run (a LaunchedEffect's load, a collected flow, a
     * click's or a scroll's launched call): on the main thread, as on a device, where by default they
     * would go on on the thread that resumed them (the network's) and race the main thread's
     * composition. Their due tasks run whenever Compose's clock advances and whenever the test waits
     * for Compose to be idle (Robolectric then asks [runEffects], an idling resource, each time it
     * idles the main looper).
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val effects = StandardTestDispatcher()
    private val runEffects = object : IdlingResource {
        override fun getName() = "screen effects"
        override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
    }

    /** Compose's test rule for screens shown in an activity, with their effects run as [effects] says; an inner rule of this one. */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule(): ComposeTestRule = createEmptyComposeRule(OfferedDispatcher(effects))

    override fun before() {
        applyWrites = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
        Snapshot.sendApplyNotifications() // writes made after the last test's observer went
        IdlingRegistry.getInstance().register(runEffects)
        server.start(0)
        runBlocking {
            app.container.authManager.clear()
            val prefs = AppPrefs(app)
            prefs.setUserId(null)
            prefs.saveCredentials("", "", false)
            prefs.setServerUrl(server.url)
        }
        app.onCreate()
    }

    private val proxies = mutableListOf<Pair<MockWebServer, CountDownLatch>>()

    /**
     * Puts a server between the app and [server] that passes every call on, holding those whose path
     * [held] matches until the returned latch is counted down, so that they end after later calls;
     * the app is started again against it. Its socket is not passed on.
     */
    fun holdCalls(held: (String) -> Boolean): CountDownLatch {
        val release = CountDownLatch(1)
        val proxy = MockWebServer()
        proxy.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                if (held(path)) release.await(10, TimeUnit.SECONDS)
                val type = request.getHeader("Content-Type")?.toMediaType()
                val body = request.body.readByteArray().takeUnless { request.method == "GET" }?.toRequestBody(type)
                val forward = Request.Builder().url(server.url + path).method(request.method!!, body)
                    .apply { request.getHeader("Authorization")?.let { header("Authorization", it) } }.build()
                http.newCall(forward).execute().use { resp ->
                    return MockResponse().setResponseCode(resp.code).setHeader("Content-Type", resp.header("Content-Type") ?: "application/json")
                        .setBody(resp.body!!.string())
                }
            }
        }
        proxy.start(InetAddress.getLoopbackAddress(), 0)
        proxies += proxy to release
        runBlocking { AppPrefs(app).setServerUrl("http://127.0.0.1:${proxy.port}") }
        app.onCreate()
        return release
    }

    override fun after() {
        proxies.forEach { (proxy, release) -> release.countDown(); proxy.shutdown() }
        IdlingRegistry.getInstance().unregister(runEffects)
        applyWrites?.dispose()
        app.container.webSocketClient.disconnect()
        server.shutdown()
        // Settings writes that wait for the main thread finish here: a dropped one would hold the
        // settings' lock for every later test in this process.
        ShadowLooper.idleMainLooper()
    }

    /** One HTTP call to the server; returns the decoded JSON reply, or throws on a failed status. */
    fun call(method: String, path: String, token: String? = null, body: String? = null): Any {
        val request = Request.Builder().url("${server.url}/$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { resp ->
            val text = resp.body!!.string()
            check(resp.isSuccessful) { "$method $path: ${resp.code} $text" }
            return Json.parseToJsonElement(text).let { if (it is JsonArray) it else it.jsonObject }
        }
    }

    fun login(username: String, password: String): String =
        (call("POST", "api/auth/login", body = """{"username":"$username","password":"$password"}""") as JsonObject)
            .getValue("access_token").jsonPrimitive.content

    /** Registers an account and, unless [approve] is false, has the admin approve it; returns its user JSON. */
    fun createUser(username: String, password: String = "secret1", approve: Boolean = true): JsonObject {
        val user = call("POST", "api/auth/register", body = """{"username":"$username","display_name":"$username","password":"$password"}""") as JsonObject
        if (!approve) return user
        return call("POST", "api/admin/users/${user.getValue("id").jsonPrimitive.content}/approve", login(ADMIN, ADMIN_PASSWORD), "{}") as JsonObject
    }

    /** Logs the app in through its own repository; returns the user's id. */
    fun logInApp(username: String, password: String = "secret1"): String = runBlocking {
        container.authRepository.login(username, password)
        container.authRepository.me().id
    }

    /** A message sent over REST by another party, as its token's user. */
    fun sendAs(token: String, chatId: String, text: String, type: String = "text") =
        call("POST", "api/chats/$chatId/messages", token, """{"type":"$type","text_body":${JsonPrimitive(text)}}""")

    /** Sends one WebSocket frame to the server as [token]'s user, as another party's app would. */
    fun sendFrameAs(token: String, frame: String) {
        val socket = http.newWebSocket(Request.Builder().url("${server.url.replaceFirst("http", "ws")}/ws?token=$token").build(), object : WebSocketListener() {})
        socket.send(frame)
        socket.close(1000, null)
    }

    /** Polls [condition] for up to ten seconds, letting the main looper run meanwhile. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    companion object {
        const val ADMIN = "admin"
        const val ADMIN_PASSWORD = "admin-pass"
    }
}

/**
 * How [TestBackend]'s effect dispatcher reaches Compose's test rule. Given the dispatcher itself, the
 * rule (ui-test 1.7.6) keeps it beside the interceptor it wraps around it instead of replacing it, and
 * a dispatcher that a screen adds later loses to the one left over (a screen's `launch(Dispatchers.IO)`
 * ran on the main thread, and its `withContext(Dispatchers.Main)` on an IO thread). The rule takes the
 * dispatcher from this element and drops the element when it adds its own interceptor.
 */
private class OfferedDispatcher(private val dispatcher: TestDispatcher) : CoroutineContext.Element {
    override val key: CoroutineContext.Key<*> get() = Key
    @Suppress("UNCHECKED_CAST")
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        if (key === ContinuationInterceptor) dispatcher as E else null
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = EmptyCoroutineContext
    companion object Key : CoroutineContext.Key<OfferedDispatcher>
}

/** Waits up to 10 s for [condition], running the main looper meanwhile so that network replies resume. */
fun ComposeTestRule.settle(condition: () -> Boolean) = waitUntil(10_000) {
    ShadowLooper.idleMainLooper()
    Thread.sleep(10)
    condition()
}
