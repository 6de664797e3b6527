/*
 * Ends one device session through the repository. On success it shows a toast and reloads the
 * device list state; on failure it shows a toast only.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.chatty.container
import com.example.chatty.data.api.UserDeviceDto

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

suspend fun terminateSession(
    scope: CoroutineScope,
    dev: UserDeviceDto,
    context: Context,
    loading: MutableState<Boolean>,
    devices: MutableState<List<UserDeviceDto>>
) {
    // A failed call says so and leaves the list as it is.
    val result = runCatching { container.chatRepository.terminateDevice(dev.id) }
    if (result.isSuccess) {
        Toast.makeText(context, "Session terminated", Toast.LENGTH_SHORT).show()
        refreshDevices(scope, loading, devices)
    } else if (result.exceptionOrNull() !is CancellationException) {
        Toast.makeText(context, "Failed to terminate session", Toast.LENGTH_SHORT).show()
    }
}
