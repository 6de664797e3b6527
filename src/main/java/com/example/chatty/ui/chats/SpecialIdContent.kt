/*
 * Shows the user's special ID with three actions: copy it to the clipboard, raise a QR dialog
 * flag, or share an invite through the system chooser. The class holds the ID, a Context used for
 * system services, toasts and starting activities, and a shared MutableState flag that this code
 * only ever sets to true. Content emits Compose UI, so it must be called from a composable scope.
 */
package com.example.chatty.ui.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The ID string is inserted as-is into the displayed text, the clipboard entry, the share message
 * and the invite link's query.
 */
internal class SpecialIdContent(
    private val mySpecialId: String,
    private val context: Context,
    private val showQrDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween on a full-width row pushes the label to the left edge and the ID value
            // to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "YOUR SPECIAL ID",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = mySpecialId,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Each button takes weight 1f, so the three split the row width equally after the two
            // 8 dp gaps.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The service is cast with as?, so if no ClipboardManager comes back, the copy is
                // skipped but the toast still shows.
                Button(
                    onClick = {
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        val clip = ClipData.newPlainText("Special ID", mySpecialId)
                        clipboard?.setPrimaryClip(clip)
                        Toast.makeText(context, "Special ID copied!", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text("Copy")
                }

                // Only raises the shared flag; nothing in this class resets it to false.
                OutlinedButton(
                    onClick = { showQrDialog.value = true },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text("QR Code")
                }

                // Builds an ACTION_SEND intent whose text carries the ID plus an invite link
                // containing it, and wraps it in a chooser so the user picks the target app.
                Button(
                    onClick = {
                        val inviteUrl =
                            "https://invite.example?add_special_id=$mySpecialId"
                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "Add me on Chatty! Special ID: $mySpecialId\n$inviteUrl"
                            )
                            // The text/plain type limits the chooser to apps that accept plain
                            // text.
                            type = "text/plain"
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Share Invite"))
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text("Share")
                }
            }
        }
    }

}
