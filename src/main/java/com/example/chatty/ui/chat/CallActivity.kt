/*
 * Activity that shows a voice or video call; incoming-call notifications and call_offer events
 * open it with the call's details as extras (chat_id, call_type, target_user_id, target_user_name,
 * is_incoming).
 */
package com.example.chatty.ui.chat

import androidx.activity.ComponentActivity

class CallActivity : ComponentActivity()
