/*
 * Writes the given byte count into the shared cache size state. The three-argument form measures
 * the cache directory off the main thread first.
 */
package com.example.chatty.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun setCacheSize(
    size: Long,
    cacheBytes: MutableLongState
) {
    cacheBytes.longValue = size
}

/** Sums the sizes of every file under the cache directory into [cacheBytes]. */
internal fun refreshCacheSize(scope: CoroutineScope, context: Context, cacheBytes: MutableLongState) {
    scope.launch {
        val size = withContext(Dispatchers.IO) {
            context.cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
        }
        setCacheSize(size, cacheBytes)
    }
}
