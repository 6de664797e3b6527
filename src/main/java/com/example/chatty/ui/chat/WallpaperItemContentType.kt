/*
 * Gives every grid item a null content type, so all items share one type.
 */
package com.example.chatty.ui.chat

internal class WallpaperItemContentType(
    private val items: List<String>
) : (Int) -> Any? {
    // Items have no content type; the item is still looked up by index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
