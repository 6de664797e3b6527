/*
 * Ends one device session through the repository. Only on success does it show a toast and reload
 * the device list state.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.chatty.container
import com.example.chatty.data.api.UserDeviceDto

import kotlinx.coroutines.CoroutineScope

suspend fun terminateSession(
    scope: CoroutineScope,
    dev: UserDeviceDto,
    context: Context,
    loading: MutableState<Boolean>,
    devices: MutableState<List<UserDeviceDto>>
) {
    // runCatching catches any exception, so a failed call shows no message and leaves the list as
    // it is.
    val result = runCatching { container.chatRepository.terminateDevice(dev.id) }
    if (result.isSuccess) {
        Toast.makeText(context, "Session terminated", Toast.LENGTH_SHORT).show()
        refreshDevices(scope, loading, devices)
    }
}
