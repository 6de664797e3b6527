/*
 * Turns an (index, item) key function into an index-only key lookup over items.
 */
package com.example.chatty.ui.chat

internal class WallpaperItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
