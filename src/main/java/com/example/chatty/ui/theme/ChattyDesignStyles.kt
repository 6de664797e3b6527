/*
 * String keys that name the four selectable design styles.
 */
package com.example.chatty.ui.theme

object ChattyDesignStyles {
    const val PRO = "pro"
    const val HAZE = "haze"
    const val CORAL = "coral"
    const val LIQUID = "liquid"
}
