/*
 * Returns a null content type for every index of items, so all items share a single type.
 */
package com.example.chatty.ui.chat

private class ChatScreen49ItemType(private val items: List<Any?>) : Function1<Int, Any?> {
    // Every item shares the default content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
