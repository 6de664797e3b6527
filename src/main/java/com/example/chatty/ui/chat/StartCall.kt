/*
 * Builds a web-app call URL from the call details and the current auth token, then shows it in a
 * Compose CallScreen as the activity's content.
 */
package com.example.chatty.ui.chat

import android.net.Uri
import androidx.activity.compose.setContent
import com.example.chatty.ChattyApp

internal suspend fun CallActivity.startCall(targetUserName: String, isIncoming: Boolean, callType: String, isGroup: Boolean, conversationId: String, targetUserId: String, hint: Boolean) {
    // With no current token, an empty string is encoded and sent.
    val authToken = ChattyApp.instance.container.authManager.current() ?: ""
    val encodedToken = Uri.encode(authToken)
    val encodedName = Uri.encode(targetUserName)

    // Outgoing calls send the type as call, while incoming calls send it as call_type beside
    // incoming=true, so only one form appears.
    val callTypeParam = if (isIncoming) "" else "&call=$callType"
    val isIncomingParam = if (isIncoming) "&incoming=true&call_type=$callType" else ""
    val isGroupParam = if (isGroup) "&is_group=true" else ""

    val webAppUrl = buildString {
        append(ChattyApp.instance.container.serverBaseUrl)
        append("?chat=$conversationId")
        append(callTypeParam)
        append(isIncomingParam)
        append(isGroupParam)
        append("&target_user_id=$targetUserId")
        append("&target_user_name=$encodedName")
        append("&token=$encodedToken")
        append("&app=true&native_call=true")
    }

    // This replaces whatever the activity showed before.
    setContent {
        CallScreen(this, authToken, hint, webAppUrl, callType)
    }
}
