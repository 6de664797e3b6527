/*
 * Keeps one token-authenticated OkHttp WebSocket to the chat server, decodes incoming JSON frames
 * into WsEvent values, and sends outgoing frames built as JSON strings. connect stores the token
 * and opens the socket. The listener then publishes connection state, starts a ping timer on open,
 * and schedules a backoff reconnect on failure or abnormal close while shouldReconnect is true.
 * Each decoded event goes to the events flow and then to the notification handling, which uses
 * context, activeChatId and currentUserId to choose between launching the call screen, posting a
 * notification or doing nothing. disconnect is the only place that clears shouldReconnect, so it
 * is the call that stops reconnects.
 */
package com.example.chatty.data.ws

import android.content.Context
import com.example.chatty.data.api.MessageDto
import com.example.chatty.data.api.WsEvent
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Without a context, events are still emitted but all notification and call-screen handling is
 * skipped.
 */
class WebSocketClient(
    private val wsUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
    private val context: Context? = null,   // application context for notifications
) {
    /**
     * replay = 1 lets a late collector see the latest state at once; with no collector, tryEmit
     * still succeeds and only the last value is kept.
     */
    private val _state = MutableSharedFlow<WsConnectionState>(replay = 1, extraBufferCapacity = 1)
    val state: Flow<WsConnectionState> = _state.asSharedFlow()

    /**
     * With no replay, events emitted while nothing collects are lost; a collector lagging by more
     * than 64 events makes tryEmit return false, and that event is dropped.
     */
    private val _events = MutableSharedFlow<WsEvent>(replay = 0, extraBufferCapacity = 64)
    val events: Flow<WsEvent> = _events.asSharedFlow()

    /** Chat ID currently open — suppress notifications for it */
    var activeChatId: String? = null

    /** Current user ID — used to filter out our own messages from notifications */
    var currentUserId: String? = null

    /** Incoming call flow for UI to observe and show dialog/CallActivity */
    var activeIncomingCall = MutableStateFlow<CallOfferData?>(null)

    private var socket: WebSocket? = null
    private var token: String? = null
    /**
     * Set by connect and cleared by disconnect; the reconnect thread reads it both before and
     * after sleeping.
     */
    private var shouldReconnect = false
    /**
     * Drives the backoff delay and is reset to 0 in onOpen, so a successful connection restarts
     * the sequence at two seconds.
     */
    private var reconnectAttempt = 0
    private var pingTimer: Timer? = null
    /**
     * Bumped for every new socket and by disconnect, so the callbacks of a replaced or cancelled
     * socket, and a reconnect scheduled for it, are ignored.
     */
    @Volatile private var generation = 0

    @Synchronized
    fun connect(token: String) {
        // Calling again with the same token while a socket object exists is a no-op; a new token
        // tears down the old socket first.
        if (this.token == token && socket != null) return
        // disconnect clears shouldReconnect and cancels the old socket before the new token is
        // stored, so a pending reconnect from the old session sees false and does nothing.
        disconnect()
        this.token = token
        shouldReconnect = true
        openSocket()
    }

    @Synchronized
    fun disconnect() {
        shouldReconnect = false
        generation++
        stopPingTimer()
        socket?.cancel()
        socket = null
        _state.tryEmit(WsConnectionState.DISCONNECTED)
    }

    private fun startPingTimer() {
        // Stopping first guarantees only one ping timer runs; the daemon timer fires its first
        // ping after 60 s and then every 60 s.
        stopPingTimer()
        pingTimer = Timer("ws-ping", true).also { timer ->
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() { sendPing() }
            }, 60_000L, 60_000L)
        }
    }

    private fun stopPingTimer() {
        pingTimer?.cancel()
        pingTimer = null
    }

    private fun openSocket() {
        val tk = token ?: return
        _state.tryEmit(WsConnectionState.CONNECTING)

        val separator = if (wsUrl.contains("?")) "&" else "?"
        val urlWithToken = "$wsUrl${separator}token=$tk"

        val req = Request.Builder()
            .url(urlWithToken)
            .build()
        val gen = ++generation

        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reconnectAttempt = 0
                _state.tryEmit(WsConnectionState.CONNECTED)
                startPingTimer()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that fail to decode are dropped silently. This runs on OkHttp's listener
                // thread, so notification work here happens off the main thread.
                runCatching { json.decodeFromString(WsEvent.serializer(), text) }
                    .onSuccess { evt ->
                        _events.tryEmit(evt)
                        handleBackgroundNotification(evt)
                    }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@WebSocketClient) {
                if (gen != generation) return@synchronized
                socket = null
                stopPingTimer()
                _state.tryEmit(WsConnectionState.DISCONNECTED)
                scheduleReconnect(gen)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@WebSocketClient) {
                if (gen != generation) return@synchronized
                socket = null
                stopPingTimer()
                _state.tryEmit(WsConnectionState.DISCONNECTED)
                // Codes 1000 and 1001 are the WebSocket normal-closure and going-away codes, so
                // only other codes trigger a reconnect.
                if (code != 1000 && code != 1001) scheduleReconnect(gen)
            }
        })
    }

    private fun handleBackgroundNotification(evt: WsEvent) {
        val ctx = context ?: return
        val data = evt.data ?: return

        // These call-ending events clear the pending incoming call and cancel its notification,
        // which is keyed by chat_id; a missing chat_id skips only the cancel.
        if (evt.type in listOf("call_end", "call_reject", "call_busy")) {
            activeIncomingCall.value = null
            try {
                val chatId = data.jsonObject["chat_id"]?.jsonPrimitive?.content ?: ""
                if (chatId.isNotBlank()) {
                    NotificationHelper.cancelCallNotification(ctx, chatId)
                }
            } catch (e: Exception) {
                android.util.Log.e("WSClient", "Error dismissing call notification on ${evt.type}", e)
            }
            return
        }

        if (evt.type == "call_offer") {
            try {
                val callerName = data.jsonObject["caller_name"]?.jsonPrimitive?.content ?: "Incoming Call"
                val chatId = data.jsonObject["chat_id"]?.jsonPrimitive?.content ?: ""
                val callType = data.jsonObject["call_type"]?.jsonPrimitive?.content ?: "audio"
                val callerId = data.jsonObject["caller_id"]?.jsonPrimitive?.content ?: ""
                
                // Published before the foreground check, so UI observers see the offer whether a
                // screen or a notification follows.
                activeIncomingCall.value = CallOfferData(chatId, callType, callerId, callerName)

                val chattyApp = ctx.applicationContext as? com.example.chatty.ChattyApp
                val foreground = chattyApp?.isAppInForeground == true
                
                if (foreground) {
                    val intent = android.content.Intent(ctx, com.example.chatty.ui.chat.CallActivity::class.java).apply {
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // non-activity context.
                        flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("chat_id", chatId)
                        putExtra("call_type", callType)
                        putExtra("target_user_id", callerId)
                        putExtra("target_user_name", callerName)
                        putExtra("is_incoming", true)
                    }
                    ctx.startActivity(intent)
                } else {
                    NotificationHelper.showIncomingCallNotification(ctx, chatId, callerName, callType, callerId)
                }
            } catch (e: Exception) {
                android.util.Log.e("WSClient", "Error in call_offer notification", e)
            }
            return
        }

        if (evt.type != "message") return

        try {
            val msg = json.decodeFromJsonElement(MessageDto.serializer(), data)
            // Skip our own messages
            val chattyApp = ctx.applicationContext as? com.example.chatty.ChattyApp
            // The explicitly set currentUserId wins; the id stored in preferences covers the
            // case where it has not been set yet.
            val myId = currentUserId ?: runBlocking { chattyApp?.container?.appPrefs?.getUserId() }
            if (myId != null && (msg.senderId == myId || msg.sender?.id == myId)) return

            // Suppress if the chat is currently open AND foreground
            val foreground = chattyApp?.isAppInForeground == true
            // An open chat is silenced only while the app is in the foreground; in the background,
            // messages for activeChatId still notify.
            if (foreground && activeChatId == msg.chatId) return

            // A blank display name falls through to the username, then to the generic label.
            val senderName = msg.sender?.displayName?.takeIf { it.isNotBlank() }
                ?: msg.sender?.username ?: "New message"
            NotificationHelper.showMessageNotification(
                context = ctx,
                chatId = msg.chatId,
                senderName = senderName,
                text = msg.text,
                messageType = msg.type,
                messageId = msg.id
            )
        } catch (e: Exception) {
            android.util.Log.e("WSClient", "Error in handleBackgroundNotification", e)
        }
    }

    /** Reconnects after the socket of generation [gen] failed or closed, unless a newer one came since. */
    private fun scheduleReconnect(gen: Int) {
        if (!shouldReconnect) return
        reconnectAttempt++
        val delayMs = min(1000L * (1 shl min(reconnectAttempt, 6)), 30_000L)
        Thread {
            // shouldReconnect and the generation are checked again after the sleep because
            // disconnect or a new connect may have come while this thread waited; the check and the
            // new socket hold the client's lock, as connect and disconnect do.
            try { Thread.sleep(delayMs); synchronized(this@WebSocketClient) { if (shouldReconnect && gen == generation) openSocket() } }
            catch (_: InterruptedException) {}
        }.apply { isDaemon = true; name = "ws-reconnect" }.start()
    }

    /**
     * Returns false when no socket exists, or when OkHttp refuses the frame because the socket is
     * closing or its outgoing buffer is full.
     */
    fun sendRaw(jsonString: String): Boolean = socket?.send(jsonString) ?: false
    fun isConnected(): Boolean = socket != null
    fun sendPing() { sendRaw("""{"type":"ping"}""") }

    /**
     * Only text goes through the JSON encoder, which adds quotes and escapes it; null optional
     * fields are omitted. For example, sendMessage("c1", "text", "hi") sends
     * {"type":"message","data":{"chat_id":"c1","type":"text","text":"hi"}}.
     */
    fun sendMessage(chatId: String, type: String, text: String? = null, mediaId: String? = null, replyToId: String? = null): Boolean {
        val b = StringBuilder("{")
        b.append("\"chat_id\":\"$chatId\"")
        b.append(",\"type\":\"$type\"")
        if (text != null) b.append(",\"text\":").append(json.encodeToString(String.serializer(), text))
        if (mediaId != null) b.append(",\"media_id\":\"$mediaId\"")
        if (replyToId != null) b.append(",\"reply_to_id\":\"$replyToId\"")
        b.append("}")
        return sendRaw("""{"type":"message","data":${b}}""")
    }

    /**
     * Unlike sendMessage, this discards the send result, so callers cannot tell whether the frame
     * was queued.
     */
    fun sendEditMessage(chatId: String, messageId: String, text: String) {
        val b = StringBuilder("{")
        b.append("\"chat_id\":\"$chatId\"")
        b.append(",\"message_id\":\"$messageId\"")
        b.append(",\"text\":").append(json.encodeToString(String.serializer(), text))
        b.append("}")
        sendRaw("""{"type":"edit_message","data":${b}}""")
    }

    fun sendDeleteMessage(chatId: String, messageId: String) {
        val b = StringBuilder("{")
        b.append("\"chat_id\":\"$chatId\"")
        b.append(",\"message_id\":\"$messageId\"")
        b.append("}")
        sendRaw("""{"type":"delete_message","data":${b}}""")
    }

    fun sendReaction(chatId: String, messageId: String, emoji: String) {
        val b = StringBuilder("{")
        b.append("\"chat_id\":\"$chatId\"")
        b.append(",\"message_id\":\"$messageId\"")
        // The emoji goes through the JSON encoder, so any character in it is escaped like message
        // text.
        b.append(",\"emoji\":").append(json.encodeToString(String.serializer(), emoji))
        b.append("}")
        sendRaw("""{"type":"reaction","data":${b}}""")
    }

    fun sendTyping(chatId: String, isTyping: Boolean) {
        // isTyping is written as a bare JSON boolean, true or false, without quotes.
        sendRaw("""{"type":"typing","data":{"chat_id":"$chatId","is_typing":$isTyping}}""")
    }
    fun sendRead(chatId: String) {
        sendRaw("""{"type":"read","data":{"chat_id":"$chatId"}}""")
    }
}
