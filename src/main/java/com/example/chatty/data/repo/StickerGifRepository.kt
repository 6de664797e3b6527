/*
 * Forwards sticker and GIF lookups straight to ApiService, adding only default arguments and no
 * caching or mapping.
 */
package com.example.chatty.data.repo

import com.example.chatty.data.api.ApiService
import com.example.chatty.data.api.GifDto
import com.example.chatty.data.api.StickerDto

class StickerGifRepository(private val api: ApiService) {
    suspend fun listStickerPacks(): List<String> = api.listStickerPacks()
    suspend fun listStickers(pack: String? = null): List<StickerDto> = api.listStickers(pack)
    /**
     * Unwraps the response envelope, returning only its results list.
     */
    suspend fun searchGifs(q: String, limit: Int = 40, page: Int = 1): List<GifDto> = api.searchGifs(q, limit, page).results
}
