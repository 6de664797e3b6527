/*
 * The app's single launcher activity: draws edge to edge and hosts the Compose UI in the Chatty
 * theme, with the theme mode and design style chosen in the settings. Notifications open it with
 * the chat id as the "chat_id" extra, which opens that chat.
 */
package com.example.chatty

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.chatty.ui.nav.ChatNavHost
import com.example.chatty.ui.theme.ChattyTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only a fresh start opens the notified chat; a recreated activity restores its own screens.
        val openChatId = if (savedInstanceState == null) intent.getStringExtra("chat_id") else null
        setContent {
            val themeMode by container.appPrefs.themeModeFlow.collectAsState(initial = null)
            val designStyle by container.appPrefs.designStyleFlow.collectAsState(initial = "haze")
            val dark = when (themeMode) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }
            ChattyTheme(darkTheme = dark, designStyle = designStyle) {
                ChatNavHost(openChatId)
            }
        }
    }
}
