/*
 * Maps a list index to the key of the item at that position.
 */
package com.example.chatty.ui.chats

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
