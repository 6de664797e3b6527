/*
 * Routes the app between login, registration, approval wait, chat list, settings and single chats,
 * and keeps the WebSocket service and push token in step with the stored auth token. Nothing is
 * drawn until a one-time check of the token picks the start route. Login, entering the chat list
 * and logout each start or stop the service, and the first two open the socket connection and sync
 * the FCM token in a coroutine. Auth screens remove themselves from the back stack on success, so
 * Back cannot return to them. A notification's chat id opens that chat above the chat list.
 */
package com.example.chatty.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.example.chatty.container
import com.example.chatty.data.push.FcmTokenSync
import com.example.chatty.data.ws.WebSocketService
import com.example.chatty.data.ws.WsConnectionState
import com.example.chatty.ui.auth.LoginScreen
import com.example.chatty.ui.auth.PendingScreen
import com.example.chatty.ui.auth.RegisterScreen
import com.example.chatty.ui.chat.ChatScreen
import com.example.chatty.ui.chats.ChatListScreen
import com.example.chatty.ui.settings.SettingsScreen

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun ChatNavHost(openChatId: String? = null) {
    val nav = rememberNavController()
    val context = LocalContext.current
    val auth = container.authManager
    val ws = container.webSocketClient
    val prefs = container.appPrefs
    val scope = rememberCoroutineScope()

    // Stays null until the startup check finishes; null means no route has been picked yet.
    var startDest by remember { mutableStateOf<String?>(null) }

    // Decide where to start: with a stored token start the socket service and go to chats;
    // otherwise show login.
    LaunchedEffect(Unit) {
        val hasToken = !auth.tokenFlow.first().isNullOrBlank()
        if (hasToken) {
            WebSocketService.start(context)
            startDest = "chats"
        } else {
            startDest = "login"
        }
    }

    // Returning here draws nothing on the first pass, since NavHost cannot change its start
    // destination later; setting startDest triggers the recomposition that builds the graph.
    val start = startDest ?: return   // wait for the decision

    NavHost(navController = nav, startDestination = start) {
        composable("login") {
            LoginScreen(
                onLoggedIn = {
                    WebSocketService.start(context)
                    scope.launch {
                        // The token is read after login has stored it, and the socket connects
                        // only when it is non-blank; navigation below runs at once and does not
                        // wait for this coroutine.
                        val token = auth.current()
                        if (!token.isNullOrBlank()) ws.connect(token)
                        FcmTokenSync.sync(context)
                    }
                    nav.navigate("chats") { popUpTo("login") { inclusive = true } }
                },
                onNeedApproval = { nav.navigate("pending") { popUpTo("login") { inclusive = true } } },
                onGoRegister = { nav.navigate("register") },
            )
        }
        // Register is pushed above login, so onGoLogin's pop returns to it, while success replaces
        // register with pending.
        composable("register") {
            RegisterScreen(
                onRegistered = { nav.navigate("pending") { popUpTo("register") { inclusive = true } } },
                onGoLogin = { nav.popBackStack() },
            )
        }
        composable("pending") {
            PendingScreen("Your account is awaiting admin approval.") {
                // The service is stopped and the token cleared asynchronously before moving to
                // login, so the next start finds no token.
                WebSocketService.stop(context); scope.launch { auth.clear() }
                nav.navigate("login") { popUpTo("pending") { inclusive = true } }
            }
        }
        composable("chats") {
            // On entering the chat list: reconnect the socket if it is disconnected and sync the FCM token.
            LaunchedEffect(Unit) {
                val token = auth.current()
                if (token.isNullOrBlank()) return@LaunchedEffect
                WebSocketService.start(context)
                // Connecting only from DISCONNECTED avoids a second connect while one is open or
                // in progress; the effect reruns each time this entry enters composition.
                if (ws.state.first() == WsConnectionState.DISCONNECTED) ws.connect(token)
                FcmTokenSync.sync(context)
            }
            ChatListScreen(
                onOpenChat = { id -> nav.navigate(Routes.chat(id)) },
                onOpenSettings = { nav.navigate("settings") },
                onLoggedOut = {
                    WebSocketService.stop(context)
                    nav.navigate("login") { popUpTo(0) { inclusive = true } }
                },
            )
        }
        composable("settings") {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onLoggedOut = {
                    WebSocketService.stop(context)
                    nav.navigate("login") { popUpTo(0) { inclusive = true } }
                },
            )
        }
        composable(
            "chat/{chatId}",
            arguments = listOf(navArgument("chatId") { type = NavType.StringType }),
        ) { entry ->
            val chatId = entry.arguments?.getString("chatId").orEmpty()
            // A missing chatId argument reaches ChatScreen as an empty string, not null.
            ChatScreen(chatId = chatId, onBack = { nav.popBackStack() })
        }
    }
    LaunchedEffect(openChatId) {
        if (start == "chats" && openChatId != null) nav.navigate(Routes.chat(openChatId))
    }
}
