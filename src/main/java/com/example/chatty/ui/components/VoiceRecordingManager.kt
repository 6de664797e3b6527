/*
 * Records microphone audio into an AAC/MPEG-4 file in the app cache directory through one
 * MediaRecorder, with pause, resume, stop and cancel. The other calls do nothing until start has
 * succeeded, because each of them checks for a non-null recorder. Time is tracked by hand:
 * startTimeMs marks the start of the running segment and accumulatedDurationMs adds up finished
 * segments, so paused time is not counted. stop keeps the file only when it is non-empty and at
 * least 400 ms long, while cancel always deletes it.
 */
package com.example.chatty.ui.components

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** Owns a single active [MediaRecorder] for recording a voice note. */
class VoiceRecordingManager(private val context: Context) {
    private var recorder: MediaRecorder? = null
    /**
     * Set before the recorder is prepared, so the failure path can delete it. It stays set after a
     * successful stop and is cleared whenever the recording is discarded.
     */
    var outputFile: File? = null
        private set
    var isPaused: Boolean = false
        private set
    /**
     * Publicly writable. start, stop and cancel reset it to false, and nothing else in this class
     * reads it.
     */
    var isLocked: Boolean = false
    var startTimeMs: Long = 0L
        private set
    var accumulatedDurationMs: Long = 0L
        private set

    /**
     * Returns false on any setup exception, after releasing the recorder and deleting the file, so
     * recorder stays null.
     */
    fun start(): Boolean {
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        outputFile = file
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder requires this order: source, then format, then encoder, then output
            // file, before prepare and start. Calling them out of order throws
            // IllegalStateException.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(96_000)
            rec.setAudioSamplingRate(44_100)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
            recorder = rec
            // The clock starts only after rec.start() succeeds, so setup time is not counted.
            startTimeMs = System.currentTimeMillis()
            accumulatedDurationMs = 0L
            isPaused = false
            isLocked = false
            vibrateShort(context)
            true
        } catch (e: Exception) {
            android.util.Log.e("VoiceRecordingManager", "Error starting MediaRecorder", e)
            try {
                rec.release()
            } catch (_: Exception) {
            }
            outputFile?.delete()
            outputFile = null
            recorder = null
            false
        }
    }

    fun pause() {
        if (isPaused || recorder == null) return
        try {
            recorder?.pause()
            // Closes the running segment. For example, a start at 1000 and a pause at 4000 add
            // 3000 ms.
            accumulatedDurationMs += (System.currentTimeMillis() - startTimeMs)
            isPaused = true
            vibrateShort(context)
        } catch (e: Exception) {
            android.util.Log.e("VoiceRecordingManager", "Error pausing recorder", e)
        }
    }

    fun resume() {
        if (!isPaused || recorder == null) return
        try {
            recorder?.resume()
            // Resetting the start time leaves out the paused gap. A resume at 10000 with the clock
            // now at 12000 gives 3000 + 2000 = 5000 ms.
            startTimeMs = System.currentTimeMillis()
            isPaused = false
            vibrateShort(context)
        } catch (e: Exception) {
            android.util.Log.e("VoiceRecordingManager", "Error resuming recorder", e)
        }
    }

    fun getEffectiveDurationMs(): Int {
        return if (isPaused) {
            accumulatedDurationMs.toInt()
        } else {
            (accumulatedDurationMs + (System.currentTimeMillis() - startTimeMs)).toInt()
        }
    }

    /** Stops recording and returns the file plus its duration in milliseconds. */
    fun stop(): Pair<File, Int>? {
        val rec = recorder ?: return null
        val file = outputFile ?: return null
        // Taken before stop and release, so their own time is not counted.
        val duration = getEffectiveDurationMs()
        try {
            rec.stop()
        } catch (e: Exception) {
            android.util.Log.e("VoiceRecordingManager", "Error stopping MediaRecorder", e)
        } finally {
            try {
                rec.release()
            } catch (_: Exception) {
            }
            // Runs in finally, so the recorder is dropped even when stop throws.
            recorder = null
        }
        isPaused = false
        isLocked = false
        // Recordings under 400 ms are rejected. A 350 ms tap returns null and deletes the file.
        return if (file.exists() && file.length() > 0 && duration >= 400) {
            file to duration
        } else {
            file.delete()
            outputFile = null
            null
        }
    }

    /**
     * Discards the recording in any state and ignores errors from stop and release.
     */
    fun cancel() {
        val rec = recorder
        if (rec != null) {
            try {
                rec.stop()
            } catch (_: Exception) {
            }
            try {
                rec.release()
            } catch (_: Exception) {
            }
        }
        recorder = null
        isPaused = false
        isLocked = false
        outputFile?.delete()
        outputFile = null
    }

    @Suppress("DEPRECATION")
    private fun vibrateShort(context: Context) {
        // Vibration errors are swallowed so that haptics never affect the recording calls.
        // VibratorManager is used from API 31 on.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? android.os.VibratorManager)
                    ?.defaultVibrator?.vibrate(android.os.VibrationEffect.createOneShot(50, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                (context.getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator)
                    ?.vibrate(50L)
            }
        } catch (_: Exception) {
        }
    }
}
