/*
 * The GIF and sticker picker drawn in the input bar's attachment area, on StickerGifPickerVM. The
 * GIF tab shows the trending feed or the results of the search field, loads the next page when its
 * end is reached, and can be narrowed to the favourites; the sticker tab shows the catalog, the
 * favourites first. A tap picks (the GIF's URL, the sticker's id); a long press toggles the
 * favourite.
 */
package com.example.chatty.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.chatty.container
import com.example.chatty.ui.chat.MediaThumbnail
import kotlinx.coroutines.launch

/**
 * Holds a fixed-height column in which the remembered tab index picks one of two branches, and
 * each branch asks vm for its data when it enters composition. In the GIF branch, the search field
 * writes to vm. A scroll watcher on the grid asks vm for more pages, and the chip swaps the shown
 * list for the stored favourite URLs. Both grids send picks out through the two callbacks. They
 * write favourite toggles straight to container.appPrefs and read favourites back from vm's flows.
 */
@Composable
fun StickerGifPicker(
    onGifSent: (String) -> Unit,
    onStickerSent: (String) -> Unit,
    vm: StickerGifPickerVM = viewModel(),
) {
    var tab by remember { mutableIntStateOf(0) }
    // Long-press toggles run in this scope, so they are cancelled if the picker leaves
    // composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().height(320.dp)) {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("GIFs") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Stickers") })
        }
        if (tab == 0) {
            // It is keyed on Unit but sits inside the branch, so it runs again each time the GIF
            // tab is selected, not only the first time.
            LaunchedEffect(Unit) { vm.loadInitialGifs() }
            val query by vm.gifQuery.collectAsState()
            val results by vm.gifResults.collectAsState()
            val favourites by vm.favoriteGifs.collectAsState()
            // It is remembered inside the branch, so switching to stickers and back resets it to
            // false, and resets the grid's scroll position below as well.
            var onlyFavourites by remember { mutableStateOf(false) }
            OutlinedTextField(
                value = query, onValueChange = vm::onGifQueryChange, singleLine = true,
                placeholder = { Text("Search GIFs") }, modifier = Modifier.fillMaxWidth().padding(4.dp),
            )
            FilterChip(onlyFavourites, { onlyFavourites = !onlyFavourites }, label = { Text("Favourites") }, modifier = Modifier.padding(start = 4.dp))
            val grid = rememberLazyGridState()
            // Reaching the last rows asks for the next page; the view model ignores repeats.
            LaunchedEffect(grid, onlyFavourites) {
                // Keying the effect on onlyFavourites restarts this collector with the flag's new
                // value, since the lambda reads the value captured at launch. A page is asked for
                // when the last visible index is within four of the end; with 30 items, index 26
                // or beyond triggers it. An empty grid gives a null index and asks for nothing,
                // and favourites mode never pages.
                snapshotFlow { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index to grid.layoutInfo.totalItemsCount }
                    .collect { (last, total) -> if (!onlyFavourites && last != null && last >= total - 4) vm.loadMoreGifs() }
            }
            // The favourites view lists the stored URLs in their collection's order, and the
            // current search does not filter them.
            val urls = if (onlyFavourites) favourites.toList() else results.map { it.url }
            LazyVerticalGrid(GridCells.Fixed(3), state = grid) {
                // The URL is the item key, so each URL may appear only once in the list; the alt
                // text marks any result that is also a favourite.
                items(urls, key = { it }) { url ->
                    MediaThumbnail(
                        url, "gif", altText = if (url in favourites) "Favourite GIF" else "GIF",
                        modifier = Modifier.padding(2.dp).size(96.dp).combinedClickable(
                            onClick = { onGifSent(url) },
                            onLongClick = { scope.launch { container.appPrefs.toggleFavoriteGif(url) } },
                        ),
                    )
                }
            }
        } else {
            // Like the GIF loader, this runs again each time the sticker tab is selected.
            LaunchedEffect(Unit) { vm.loadStickers() }
            val stickers by vm.stickers.collectAsState()
            val favourites by vm.favoriteStickers.collectAsState()
            LazyVerticalGrid(GridCells.Fixed(4)) {
                // Sorting on a Boolean in descending order puts favourites first, and the stable
                // sort keeps catalog order within each group: stickers a, b, c with c a favourite
                // show as c, a, b.
                items(stickers.sortedByDescending { it.id in favourites }, key = { it.id }) { s ->
                    MediaThumbnail(
                        s.url, "sticker", altText = if (s.id in favourites) "Favourite ${s.name}" else s.name,
                        modifier = Modifier.padding(2.dp).size(72.dp).combinedClickable(
                            onClick = { onStickerSent(s.id) },
                            onLongClick = { scope.launch { container.appPrefs.toggleFavoriteSticker(s.id) } },
                        ),
                    )
                }
            }
        }
    }
}
