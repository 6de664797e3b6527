/*
 * Shows a near-full-screen dialog for the user's linked devices. On first composition it registers
 * this phone as a device and then fetches the device list, in that order, inside one coroutine.
 * The loading flag and the list live in remembered state that is handed to the content composable
 * for display.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.chatty.container
import com.example.chatty.data.api.UserDeviceDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LinkedDevicesSecurityDialog(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val loading = remember { mutableStateOf(true) }
    val devices = remember { mutableStateOf<List<UserDeviceDto>>(emptyList()) }
    val e2eeStatus = remember { mutableStateOf("E2EE Initialized (Zero-Knowledge)") }

    // The loading flag is set before the launch, so the content shows loading until the list call
    // finishes. Success and failure both clear the flag. A failed list call leaves the previous
    // devices value in place, which starts as an empty list.
    fun refresh() {
        loading.value = true
        scope.launch {
            // Best-effort registration: failures are ignored.
            runCatching {
                // This runs before the list call in the same coroutine, so a successful
                // registration can already appear in the fetched list. The name includes
                // Build.MODEL, so each hardware model shows up under its own label.
                container.chatRepository.registerDevice("Android Phone (${Build.MODEL})", "android")
            }

            runCatching {
                container.chatRepository.listUserDevices()
            }.onSuccess {
                devices.value = it
                loading.value = false
            }.onFailure {
                loading.value = false
            }
        }
    }

    // The Unit key makes the effect run once each time this composable enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { refresh() }

    // Turning off the platform default width lets the Surface's fractions apply, giving 94% of the
    // window width and 85% of its height.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            // The content gets the same MutableState objects, so values written by refresh
            // recompose it directly.
            LinkedDevicesSecurityDialogContent(
                scope = scope,
                context = context,
                onDismiss = onDismiss,
                devices = devices,
                loading = loading
            )
        }
    }
}

@Composable
private fun LinkedDevicesSecurityDialogContent(
    scope: CoroutineScope,
    context: Context,
    onDismiss: () -> Unit,
    devices: MutableState<List<UserDeviceDto>>,
    loading: MutableState<Boolean>
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Linked devices", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                devices.value.isEmpty() -> Text("No linked devices", Modifier.align(Alignment.Center))
                else -> LazyColumn {
                    items(devices.value, key = { it.id }) { dev -> DeviceItemContent(scope, dev, context, loading, devices) }
                }
            }
        }
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Close") }
    }
}

/** Reloads the device list into the dialog's states; unlike the dialog's own refresh it registers nothing, so a terminated device stays terminated. */
fun refreshDevices(scope: CoroutineScope, loading: MutableState<Boolean>, devices: MutableState<List<UserDeviceDto>>) {
    loading.value = true
    scope.launch {
        runCatching { container.chatRepository.listUserDevices() }.onSuccess { devices.value = it }
        loading.value = false
    }
}

/** The label of each device row's terminate button. */
val terminateSessionLabel: @Composable RowScope.() -> Unit = { Text("Terminate") }
