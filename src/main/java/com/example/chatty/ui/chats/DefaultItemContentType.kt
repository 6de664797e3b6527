/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.example.chatty.ui.chats

// Default content type for list items: none
internal object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
