/*
 * Maps each list index to a content type for a lazy list and returns null for every one.
 */
package com.example.chatty.ui.chat

private class ChatScreen4ItemType(private val items: List<Any?>) : Function1<Int, Any?> {
    // Every item shares the default content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
