/*
 * Binds onSelect to one asset URI as a no-argument click callback.
 */
package com.example.chatty.ui.chat

/**
 * Selects the given asset wallpaper.
 */
internal class WallpaperAssetSelect(
    private val onSelect: (String?) -> Unit,
    private val assetUri: String
) : () -> Unit {
    override fun invoke() = onSelect(assetUri)
}
