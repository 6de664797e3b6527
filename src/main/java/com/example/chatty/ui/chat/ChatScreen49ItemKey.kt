/*
 * Turns an index into a key by passing the index and the item at that position to key.
 */
package com.example.chatty.ui.chat

private class ChatScreen49ItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int) = key(index, items[index])
}
