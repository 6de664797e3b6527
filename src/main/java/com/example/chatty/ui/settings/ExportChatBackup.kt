/*
 * Chats are read one after another from the repository, then the text is written to a cache file
 * and exposed through FileProvider. Any throwable along the way but a cancellation becomes a short
 * toast.
 */
package com.example.chatty.ui.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.core.content.FileProvider

import com.example.chatty.data.repo.ChatRepository

import java.io.File
import kotlinx.coroutines.CancellationException

// Writes every chat's exported history into one cache file and offers it through a share sheet.
internal suspend fun exportChatBackup(chatRepo: ChatRepository, context: Context) {
    try {
        val text = chatRepo.exportAllChats()
        // The file name is fixed, so each export overwrites the previous one.
        val outFile = File(context.cacheDir, "chatty_backup.txt")
        outFile.writeText(text)
        // The authority must match a declared provider, or getUriForFile throws and the toast
        // reports it.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", outFile)
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_STREAM, uri)
        // This lets the chosen app read the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(share, "Export Chatty Backup"))
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Toast.makeText(context, "Export failed: ${t.message}", Toast.LENGTH_SHORT).show()
    }
}
