package com.syrinor.hrcamnative.attendance

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Persists a per-attendance photo to app-private storage and returns its absolute path. */
class EventPhotoStore(private val context: Context) {
    /**
     * The getter runs on every access, so the directory is recreated if it was removed.
     */
    private val dir: File
        get() = File(context.filesDir, "event_photos").apply { mkdirs() }

    /**
     * Any exception is turned into null instead of being thrown. The quality value goes to JPEG
     * compression, which accepts 0 to 100.
     */
    fun save(bitmap: Bitmap, quality: Int = 80): String? = try {
        // A random name keeps each save in its own file.
        val file = File(dir, "${UUID.randomUUID()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        file.absolutePath
    } catch (e: Exception) {
        null
    }

    /** EventPhotoProvider that encodes [bitmap] when create() is called. */
    fun provider(bitmap: Bitmap, quality: Int = 80): EventPhotoProvider = object : EventPhotoProvider {
        override fun create(): String? = save(bitmap, quality)
        override fun delete(path: String) = this@EventPhotoStore.delete(path)
    }

    private fun delete(path: String) {
        // Failures are swallowed because delete is only best-effort cleanup.
        runCatching {
            val f = File(path)
            // Only delete files inside our own event_photos dir.
            if (f.parentFile?.canonicalFile == dir.canonicalFile) f.delete()
        }
    }
}
