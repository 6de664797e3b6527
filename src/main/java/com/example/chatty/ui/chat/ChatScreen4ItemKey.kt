/*
 * Adapts a key function that takes an index and an item into a lookup that takes only an index.
 */
package com.example.chatty.ui.chat

private class ChatScreen4ItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
