/*
 * Shows a near-full-screen modal that loads one chat's hub data once per chatId and presents
 * members, media, documents and links in four tabs. A second effect refetches media for one sender
 * whenever the selected sender changes. Long-pressing a member row sets or clears that sender, and
 * the Media and Docs tabs then swap to the filtered list. MediaGrid, DocsList and LinksList hold
 * no state of their own. Each shows a placeholder when its list is empty, and otherwise a lazy
 * list whose taps go to the caller's callbacks or to an ACTION_VIEW intent.
 */
package com.example.chatty.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.net.toUri
import coil.compose.AsyncImage
import com.example.chatty.container
import com.example.chatty.data.api.ChatHubResponse
import com.example.chatty.data.api.ChatMemberDto
import com.example.chatty.data.api.HubLinkDto
import com.example.chatty.data.api.MessageDto

// Modal with tabs: Members / Media / Docs / Links.
// Media + Docs only show messages from the selected sender (or all if none chosen).
// Long-press a member row to select or deselect them for filtering.
@Composable
fun ChatHubDialog(
    chatId: String,
    members: List<ChatMemberDto> = emptyList(),
    initialSenderId: String? = null,
    onDismiss: () -> Unit,
    onImageClick: (String) -> Unit = {},
    onVideoClick: (String, String) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    // Indexes the tab titles in TabRow order (0 Members, 1 Media, 2 Docs, 3 Links), and the when
    // block below depends on that same order.
    var selectedTab  by remember { mutableStateOf(0) }
    // Starts true so the spinner shows until the first hub fetch ends, and both the success and
    // failure branches clear it.
    var loading      by remember { mutableStateOf(true) }
    // Holds the last successful hub response. After a failed fetch it keeps its default value, and
    // the tabs drawn from it show the error instead.
    var data         by remember { mutableStateOf(ChatHubResponse()) }
    // Null means no sender filter, and tabs 1 and 2 then fall back to the unfiltered hub lists
    // through the elvis operator.
    var filteredMedia by remember { mutableStateOf<List<MessageDto>?>(null) }
    // Seeded from initialSenderId only on first composition, so later changes to that parameter
    // are ignored by remember.
    var selectedSenderId by remember { mutableStateOf(initialSenderId) }
    var error        by remember { mutableStateOf<String?>(null) }

    // Load hub data
    LaunchedEffect(chatId) {
        // runCatching turns an exception from the repository call into a failure result instead of
        // letting it escape the effect's coroutine.
        val result = runCatching { container.chatRepository.getChatHub(chatId) }
        result.onSuccess { data = it; loading = false }
        // Clearing loading on failure too means the dialog never stays stuck on the spinner.
        result.onFailure { error = it.localizedMessage; loading = false }
    }

    // Load filtered media whenever selectedSenderId changes
    LaunchedEffect(chatId, selectedSenderId) {
        // Copies the delegated state into a local so the null check below smart-casts it for the
        // repository call.
        val sender = selectedSenderId
        // Clearing the selection resets the filter at once without a network call, returning Media
        // and Docs to the full hub lists.
        if (sender == null) { filteredMedia = null; return@LaunchedEffect }
        // The effect is keyed on both chatId and selectedSenderId, so a new selection cancels any
        // request still running and starts a fresh one. A failed fetch also sets null, so the tabs
        // fall back to the unfiltered lists rather than showing an empty one.
        runCatching { container.chatRepository.getChatMedia(chatId, sender) }
            .onSuccess { filteredMedia = it }
            .onFailure { filteredMedia = null }
    }

    // Turning off usePlatformDefaultWidth lets the Surface below set its own size of 95% of the
    // width and 85% of the height.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.85f),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Chat Info", style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Close") }
                }
                HorizontalDivider()

                TabRow(selectedTabIndex = selectedTab) {
                    listOf("Members", "Media", "Docs", "Links").forEachIndexed { i, title ->
                        Tab(
                            selected = selectedTab == i,
                            onClick  = { selectedTab = i },
                            text     = { Text(title, fontSize = 12.sp) },
                            selectedContentColor   = MaterialTheme.colorScheme.primary,
                            unselectedContentColor = MaterialTheme.colorScheme.outline
                        )
                    }
                }

                // While loading, the tab row stays visible and tappable, but every tab shows the
                // same spinner.
                if (loading) {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                    }
                } else if (error != null && selectedTab != 0) {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    }
                } else {
                    Box(Modifier.fillMaxSize()) {
                        when (selectedTab) {
                            // Members come from the caller's parameter, not from the fetched hub,
                            // so this tab does not depend on getChatHub succeeding.
                            0 -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // LazyColumn requires unique keys, so two members with the same id
                                // would break this list.
                                items(members, key = { it.userId }) { m ->
                                    val isSelected = m.userId == selectedSenderId
                                    // The selected row gets the primary colour at 12% alpha, and
                                    // every other row stays transparent.
                                    val bubble: Color = if (!isSelected) Color.Transparent
                                        else MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .background(bubble, RoundedCornerShape(10.dp))
                                            .pointerInput(m.userId) {
                                                // The detector is keyed on m.userId so it restarts if
                                                // this slot is reused for another member. A long
                                                // press toggles the selection: pressing the selected
                                                // member clears the filter, and pressing anyone else
                                                // replaces it, so at most one sender is ever
                                                // selected.
                                                detectTapGestures(onLongPress = {
                                                    selectedSenderId = if (selectedSenderId == m.userId) null else m.userId
                                                })
                                            }
                                            .padding(horizontal = 10.dp, vertical = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        ChatAvatar(url = m.user.avatarUrl, name = m.user.displayName, size = 36.dp)
                                        Spacer(Modifier.width(10.dp))
                                        Column(Modifier.weight(1f)) {
                                            Text(m.user.displayName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold,
                                                maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                                            // The Admin caption appears only for members flagged
                                            // isAdmin.
                                            if (m.role == "admin") Text("Admin", fontSize = 10.sp, color = MaterialTheme.colorScheme.outline)
                                        }
                                        if (isSelected) Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                                    }
                                }
                            }
                            // When a sender is selected, this tab shows that sender's fetched
                            // media other than documents; otherwise it shows data.media.
                            1 -> MediaGrid(
                                mediaList  = filteredMedia?.filter { it.type != "document" } ?: data.media,
                                onImageClick = onImageClick,
                                onVideoClick = onVideoClick
                            )
                            // When a sender is selected, Docs receives that sender's documents
                            // from filteredMedia; otherwise it receives data.docs.
                            2 -> DocsList(docsList = filteredMedia?.filter { it.type == "document" } ?: data.docs)
                            // Links are never filtered by sender and always come from the hub
                            // response.
                            3 -> LinksList(linksList = data.links)
                        }
                    }
                }
            }
        }
    }
}

// ── Media Grid ────────────────────────────────────────────────────────────────

@Composable
private fun MediaGrid(
    mediaList: List<MessageDto>,
    onImageClick: (String) -> Unit,
    onVideoClick: (String, String) -> Unit
) {
    // The early return shows a placeholder, so the grid is only composed when there is at least
    // one message.
    if (mediaList.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No shared media yet", color = MaterialTheme.colorScheme.outline)
        }
        return
    }
    LazyVerticalGrid(
        columns  = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        items(mediaList, key = { it.id }) { msg ->
            val url = msg.mediaUrls.firstOrNull()
            // A null mime becomes an empty string, so a message without a mime type is treated as
            // an image.
            val isVideo = (msg.mediaMime ?: "").startsWith("video/")
            // A message with no URL renders nothing in its slot.
            if (url == null) return@items
            // Each cell remembers its own interaction source for the ripple. A video click passes
            // the URL plus mediaPublicId, or an empty string when the id is absent.
            Box(
                Modifier.fillMaxWidth().aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .combinedClickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple(),
                        onClick = {
                            if (isVideo) onVideoClick(url, msg.mediaPublicId ?: "")
                            else         onImageClick(url)
                        })
            ) {
                // Video cells show a scrim with a play icon instead of loading a thumbnail. Image
                // cells load through Coil and are cropped to fill the square cell.
                if (isVideo) {
                    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim).then(Modifier), Alignment.Center) {
                        Icon(Icons.Default.PlayCircle, null, Modifier.size(28.dp), tint = Color.White)
                    }
                } else {
                    AsyncImage(url, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
        }
    }
}

// ── Docs List ────────────────────────────────────────────────────────────────

@Composable
private fun DocsList(docsList: List<MessageDto>) {
    val context = LocalContext.current
    if (docsList.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No shared documents yet", color = MaterialTheme.colorScheme.outline)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(docsList, key = { it.id }) { msg ->
            val url  = msg.mediaUrls.firstOrNull() ?: return@items
            val mime = msg.mediaMime ?: ""
            // The branches are tested top to bottom and the first substring match wins. For
            // example, "application/pdf" takes the first branch, while an empty or unmatched mime
            // falls through to the generic icon.
            val emoji = when {
                mime.contains("pdf")   -> "\uD83D\uDCC4"
                mime.contains("word") || mime.contains("doc") -> "\uD83D\uDCC3"
                mime.contains("excel") || mime.contains("spreadsheet") -> "\uD83D\uDCCA"
                mime.contains("presentation") || mime.contains("ppt") -> "\uD83D\uDCDD"
                mime.contains("zip")   -> "\uD83D\uDCCB"
                else                   -> "\uD83D\uDCC1"
            }
            // Tapping the row and tapping the trailing button both start ACTION_VIEW on the same
            // URL, leaving the choice of viewer to the system.
            Row(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
                    .combinedClickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple(),
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        })
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(emoji, fontSize = 22.sp)
                Spacer(Modifier.width(10.dp))
                Text(
                    msg.text?.let { if (it.length > 40) "${it.take(40)}..." else it } ?: "File",
                    modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall, fontSize = 12.sp
                )
                Spacer(Modifier.width(6.dp))
                IconButton(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                    modifier = Modifier.size(34.dp)
                ) {
                    Icon(Icons.Default.OpenInNew, null, Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

// ── Links List ───────────────────────────────────────────────────────────────

@Composable
private fun LinksList(linksList: List<HubLinkDto>) {
    val context = LocalContext.current
    if (linksList.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No shared links yet", color = MaterialTheme.colorScheme.outline)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // There is one lazy item per hub entry, keyed by messageId plus its first URL, and forEach
        // draws a separate row inside that item for each URL the message holds.
        items(linksList, key = { it.messageId + (it.urls.firstOrNull() ?: "") }) { hub ->
            hub.urls.forEach { url ->
                val isGif = url.lowercase().let { l -> l.substringBefore('?').endsWith(".gif") || l.contains("tenor.com") || l.contains("giphy.com") }
                val emoji = if (isGif) "\uD83D\uDC41\uFE0F" else "\uD83D\uDD17"
                // A non-GIF link is labelled by its host. When the parsed URI has no host, as with
                // a string that has no scheme, or when parsing throws, the label falls back to the
                // whole URL.
                val label = if (isGif) "GIF / Webpage Preview" else
                    try { url.toUri().host ?: url } catch (_: Exception) { url }
                Row(
                    Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
                        .combinedClickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple(),
                            onClick = {
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri())) }
                            })
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(emoji, fontSize = 14.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // The subtitle shows at most the first 60 characters of the URL, or a
                        // fixed hint for GIF links.
                        Text(if (isGif) "Click to preview" else url.take(60),
                            maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 10.sp,
                            color = MaterialTheme.colorScheme.primary)
                    }
                    Spacer(Modifier.width(6.dp))
                    // Opens the link through ACTION_VIEW, the same as tapping the row itself; a link
                    // that no app can open does nothing.
                    IconButton(
                        onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri())) } },
                        modifier = Modifier.size(34.dp)
                    ) {
                        Icon(Icons.Default.OpenInNew, null, Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}
