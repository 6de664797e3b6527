/*
 * Shows a near-full-screen dialog for the user's linked devices. On first composition it registers
 * this phone as a device and then fetches the device list, in that order, inside one coroutine.
 * The loading flag and the list live in remembered state that is handed to the content composable
 * for display.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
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
    val props = DialogProperties(usePlatformDefaultWidth = false)
    Dialog(onDismissRequest = onDismiss, properties = props) {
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
) {}
