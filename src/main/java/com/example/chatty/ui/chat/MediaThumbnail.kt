/*
 * Renders a rounded media preview for a chat message: a fixed placeholder box when no URL is
 * given, otherwise an image loaded asynchronously with Coil. The type string picks the size,
 * background and scaling, with stickers shown whole on a transparent background and other media
 * cropped to fill.
 */
package com.example.chatty.ui.chat

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.example.chatty.container
import com.example.chatty.di.AppContainer

@Composable
fun MediaThumbnail(
    url: String?,
    type: String,
    altText: String? = null,
    modifier: Modifier = Modifier,
) {
    // Null, empty or whitespace-only URLs never reach the image loader; the 160 dp placeholder is
    // drawn and the function returns early.
    if (url.isNullOrBlank()) {
        Box(
            modifier = modifier
                .size(160.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "\uD83D\uDDBC", style = MaterialTheme.typography.headlineLarge)
        }
        return
    }

    val ctx = LocalContext.current
    // Only stickers get 160 dp; gif and any other type, such as an unknown string, fall to 200 dp.
    val size = when (type) {
        "sticker" -> 160.dp
        "gif" -> 200.dp
        else -> 200.dp
    }
    AsyncImage(
        model = ImageRequest.Builder(ctx)
            .data(url)
            .crossfade(true)
            .listener(object : ImageRequest.Listener {
                override fun onStart(request: ImageRequest) {}
                override fun onCancel(request: ImageRequest) {}
                // Load failures are only logged with the URL; the image area stays empty over its
                // background.
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    Log.e("MediaThumbnail", "Failed to load media $url", result.throwable)
                }

                override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
            })
            .build(),
        contentDescription = altText,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (type == "sticker") Color.Transparent else MaterialTheme.colorScheme.surfaceVariant,
            ),
        contentScale = if (type == "sticker") ContentScale.Fit else ContentScale.Crop,
    )
}

private fun getContainer(): AppContainer = container
