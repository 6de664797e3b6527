/*
 * Immutable value holding a call offer's chat, type and caller fields.
 */
package com.example.chatty.data.ws

data class CallOfferData(
    val chatId: String,
    val callType: String,
    val callerId: String,
    val callerName: String
)
