package com.ixroria.nixonplayer

import android.os.Looper
import androidx.room.Room
import com.ixroria.nixonplayer.core.database.NixonDatabase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Runs [block] off the main thread, as the app does, while the main looper keeps running. */
fun runInBackground(block: suspend () -> Unit) {
    val job = CoroutineScope(Dispatchers.IO).launch { block() }
    idleUntil { job.isCompleted }
}

/**
 * Waits for the scan that the app starts, then gives this test's app a database of its own, which
 * the test may also read on the main thread.
 */
fun freshDatabase(): NixonDatabase {
    val app = RuntimeEnvironment.getApplication()
    idleUntil { shadowOf(app).broadcastIntents.any { it.action == "19" } }
    return Room.databaseBuilder(app, NixonDatabase::class.java, "NixonDb").allowMainThreadQueries().build()
        .also { NixonDatabase.setInstance(it) }
}

/** Makes [path] under the storage volume root, as the scanners find it. */
fun storageFile(path: String, bytes: ByteArray = ByteArray(10)): java.io.File {
    val app = RuntimeEnvironment.getApplication()
    val root = java.io.File(app.getExternalFilesDir(null)!!.path.substringBefore("Android"))
    return java.io.File(root, path).apply {
        parentFile!!.mkdirs()
        writeBytes(bytes)
    }
}

/** Half a second of silence as a 16-bit mono PCM WAV file, which ExoPlayer's extractors read. */
fun silentWav(): ByteArray {
    val data = 8000
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
    return header.array() + ByteArray(data)
}
