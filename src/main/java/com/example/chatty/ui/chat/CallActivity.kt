/*
 * Activity that shows a voice or video call; incoming-call notifications and call_offer events
 * open it with the call's details as extras (chat_id, call_type, target_user_id, target_user_name,
 * is_incoming).
 */
package com.example.chatty.ui.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class CallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No caller sends is_group or hint, so both are false unless an intent carries them.
        lifecycleScope.launch {
            startCall(
                targetUserName = intent.getStringExtra("target_user_name").orEmpty(),
                isIncoming = intent.getBooleanExtra("is_incoming", false),
                callType = intent.getStringExtra("call_type") ?: "audio",
                isGroup = intent.getBooleanExtra("is_group", false),
                conversationId = intent.getStringExtra("chat_id").orEmpty(),
                targetUserId = intent.getStringExtra("target_user_id").orEmpty(),
                hint = intent.getBooleanExtra("hint", false),
            )
        }
    }
}
