/*
 * Places the update-check row in its own section card, passing the scope, repository, context and
 * dialog state through to UpdateCard untouched.
 */
package com.example.chatty.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.chatty.data.api.AppLatestDto
import com.example.chatty.data.repo.AuthRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Update check item of the settings list.
 */
@Composable
internal fun LazyItemScope.UpdateItem(
    scope: CoroutineScope,
    authRepo: AuthRepository,
    context: Context,
    showUpdateDialog: MutableState<AppLatestDto?>
) {
    SettingsSectionCard {
        // showUpdateDialog stays owned by the caller; UpdateCard only writes a fetched result into
        // it.
        UpdateCard(
            scope = scope,
            authRepo = authRepo,
            context = context,
            showUpdateDialog = showUpdateDialog
        )
    }
}
