/*
 * Draws the "no wallpaper" tile of a lazy grid wallpaper picker. It shows a rounded card with a
 * thick primary border while nothing is selected. Tapping it clears the choice by calling onSelect
 * with null.
 */
package com.example.chatty.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.NoWallpaperPickerItem(
    selectedWallpaper: String?,
    onSelect: (String?) -> Unit,
) {
    // A blank string counts the same as null, so an empty or whitespace-only selection still
    // highlights this tile.
    val isNone = selectedWallpaper == null || selectedWallpaper.isBlank()
    val shape = RoundedCornerShape(12.dp)
    val baseColor = MaterialTheme.colorScheme.surfaceVariant
    val borderStroke = if (isNone) {
        BorderStroke(
            width = 2.5.dp,
            color = MaterialTheme.colorScheme.primary
        )
    } else {
        BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
        )
    }
    // Keying remember on onSelect keeps the same click lambda across recompositions until the
    // callback itself changes.
    val selectNone = remember(onSelect) { { onSelect(null) } }
    Surface(
        modifier = Modifier
            .aspectRatio(0.72f)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = selectNone),
        shape = shape,
        color = baseColor,
        border = borderStroke
    ) {
        NoWallpaperTileContent(isNone = isNone)
    }
}

/** Inside the "none" tile: a crossed-out circle and its label, with a tick while it is chosen. */
@Composable
internal fun NoWallpaperTileContent(isNone: Boolean) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            if (isNone) Icons.Filled.CheckCircle else Icons.Filled.Block,
            contentDescription = null,
            tint = if (isNone) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text("None", style = MaterialTheme.typography.labelMedium)
    }
}
