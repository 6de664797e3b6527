/*
 * Uploads a finished recording as a voice media item through a newly created ChatRepository, then
 * hands the returned media id to the caller for sending.
 */
package com.example.chatty.ui.components

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.example.chatty.container
import com.example.chatty.data.repo.ChatRepository
import java.io.File
import kotlinx.coroutines.CancellationException

/**
 * Uploads the recorded voice note and sends it if successful.
 */
internal suspend fun uploadVoiceNote(
    result: Pair<File, Int>,
    onSend: (String, Int) -> Unit, // mediaId, second value of result
    context: Context,
    onClose: () -> Unit
) {
    try {
        val repo = ChatRepository(container.apiService)
        // The Int half of the pair is sent as the duration in milliseconds and is also passed
        // unchanged to onSend.
        val mediaResponse = repo.uploadMedia(
            file = result.first,
            type = "voice",
            mimeType = "audio/mp4",
            durationMs = result.second
        )
        // Send voice note with the uploaded media id
        onSend(mediaResponse.id, result.second)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("VoiceRecordingBar", "Failed to upload voice note", e)
        Toast.makeText(context, "Failed to upload voice note", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs after success, failure and cancellation, so the bar always closes.
        onClose() // Close the recording bar
    }
}
