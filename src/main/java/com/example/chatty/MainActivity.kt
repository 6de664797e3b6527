/*
 * The app's single launcher activity: draws edge to edge and hosts the Compose UI in the Chatty
 * theme. Notifications open it with the chat id as the "chat_id" extra.
 */
package com.example.chatty

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.chatty.ui.theme.ChattyTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ChattyTheme {
            }
        }
    }
}
