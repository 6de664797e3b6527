/*
 * Turns an (index, item) key function into an index-only function.
 */
package com.example.chatty.ui.chat

/** Maps an item index to the key supplied for that item and index. */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
