/*
 * Animated scrolling helper for lazy lists.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun animateScrollToItem(listState: LazyListState, index: Int) {
    // Suspends until the scroll animation finishes.
    listState.animateScrollToItem(index)
}
