/*
 * Navigation route strings. CHAT is the pattern with a {chatId} placeholder, and chat() builds the
 * concrete route for one id.
 */
package com.example.chatty.ui.nav

object Routes {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val PENDING = "pending"
    const val CHATS = "chats"
    const val SETTINGS = "settings"
    const val CHAT = "chat/{chatId}"
    fun chat(chatId: String) = "chat/$chatId"
}
