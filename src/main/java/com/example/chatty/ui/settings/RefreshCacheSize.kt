/*
 * Writes the given byte count into the shared cache size state.
 */
package com.example.chatty.ui.settings

import androidx.compose.runtime.MutableLongState

private fun refreshCacheSize(
    size: Long,
    cacheBytes: MutableLongState
) {
    cacheBytes.longValue = size
}
