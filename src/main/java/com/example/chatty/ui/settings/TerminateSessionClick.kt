/*
 * Wraps the terminate action as a function object with no arguments, so a button can take it as
 * its onClick.
 */
package com.example.chatty.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.chatty.data.api.UserDeviceDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TerminateSessionClick(
    private val scope: CoroutineScope,
    private val dev: UserDeviceDto,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val devices: MutableState<List<UserDeviceDto>>
) :
    () -> Unit {
    override fun invoke() {
        // Each call launches terminateSession in the given scope and returns at once, without
        // waiting for it to finish.
        scope.launch { terminateSession(scope, dev, context, loading, devices) }
    }
}
