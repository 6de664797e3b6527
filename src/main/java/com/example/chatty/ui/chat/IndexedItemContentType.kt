/*
 * Gives every item a null content type, after checking its index.
 */
package com.example.chatty.ui.chat

/** Content type of an indexed item: the index is checked, no content type is given. */
class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup's only effect is to throw for an out-of-range index.
        items[index]
        return null
    }
}
