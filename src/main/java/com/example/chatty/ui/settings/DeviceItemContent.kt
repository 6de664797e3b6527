/*
 * Draws one row per device: an icon, the device name with a type and status line, and a button
 * that ends that device's session. The row changes no state itself. It passes the scope, the
 * context and the shared loading and devices states to TerminateSessionClick, which starts the
 * termination and the refresh when the button is pressed.
 */
package com.example.chatty.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.chatty.data.api.UserDeviceDto

import kotlinx.coroutines.CoroutineScope

@Composable
fun DeviceItemContent(
    scope: CoroutineScope,
    dev: UserDeviceDto,
    context: Context,
    loading: MutableState<Boolean>,
    devices: MutableState<List<UserDeviceDto>>
) {
    // The icon and spacer have fixed widths, and the info column's weight(1f) takes the space left
    // over, which pushes the button to the end of the row.
    Row(
        modifier = Modifier
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // device icon
        Icon(
            imageVector = Icons.Default.PhoneAndroid,
            contentDescription = null,
            modifier = Modifier
                .size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(10.dp))

        // device info
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = dev.deviceName,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            // The type is shown in uppercase, and the status reads Active only when isActive is
            // true. For example, type "android" when inactive gives "Type: ANDROID • Status:
            // Terminated".
            @Suppress("SpellCheckingInspection") val meta = "Type: ${dev.deviceType.uppercase()} • Status: ${
                if (dev.isActive) {
                    "Active"
                } else {
                    "Terminated"
                }
            }"
            Text(
                text = meta,
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Keyed on scope, dev and context, so the same click object is reused across
        // recompositions and rebuilt only when one of those changes; loading and devices are not
        // keys.
        val onClick = remember(scope, dev, context) {
            TerminateSessionClick(scope, dev, context, loading, devices)
        }

        // The button appears for every device, including ones already shown as Terminated, and its
        // content is the shared terminateSessionLabel.
        TextButton(
            onClick = onClick,
            content = terminateSessionLabel
        )
    }
}
