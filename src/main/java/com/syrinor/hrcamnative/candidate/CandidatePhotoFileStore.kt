/*
 * Stores a captured candidate photo as a downscaled JPEG in a private app directory, named by a
 * submission UUID. It can also delete such files and schedule their upload. write encodes into a
 * .tmp sibling, syncs it to disk and renames it atomically, so the final path never holds a
 * partial file.
 */
package com.syrinor.hrcamnative.candidate

import android.content.Context
import android.graphics.Bitmap
import com.syrinor.hrcamnative.sync.enqueueCandidatePhotoUpload
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class CandidatePhotoFileStore(context: Context) : CandidatePhotoStorage {
    private val applicationContext = context.applicationContext
    private val directory = File(context.filesDir, DIRECTORY_NAME)

    override fun write(bitmap: Bitmap, uuid: String): String {
        // The full-match UUID check keeps separators and dots out of the file name, so the file
        // cannot land outside the directory.
        require(UUID_PATTERN.matches(uuid)) { "Invalid submission id" }
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("Cannot create candidate photo directory")
        }
        val destination = File(directory, "$uuid.jpg")
        val temporary = File(directory, "$uuid.jpg.tmp")
        // Removes a temp file left by an earlier interrupted write.
        temporary.delete()
        // Write to a temporary file first, then move it into place atomically.
        try {
            val normalized = bitmap.normalizedForStorage()
            try {
                FileOutputStream(temporary).use { output ->
                    if (!normalized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)) {
                        throw IllegalStateException("Cannot compress candidate photo")
                    }
                    // Forces the bytes to storage before the rename, so the moved file is complete
                    // even after a crash.
                    output.fd.sync()
                }
            } finally {
                // Recycles only a bitmap this method created; the caller's bitmap stays usable.
                if (normalized !== bitmap) {
                    normalized.recycle()
                }
            }
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE
            )
            return destination.absolutePath
        } catch (error: Exception) {
            temporary.delete()
            throw error
        }
    }

    override fun delete(path: String): Boolean {
        val file = File(path)
        // Comparing canonical parents limits deletion to direct children of the store's directory.
        // A file that is already gone counts as deleted.
        if (file.parentFile?.canonicalFile != directory.canonicalFile) return false
        return !file.exists() || file.delete()
    }

    override fun enqueueUpload() {
        enqueueCandidatePhotoUpload(applicationContext)
    }

    private fun Bitmap.normalizedForStorage(): Bitmap {
        require(width > 0 && height > 0) { "Bitmap is empty" }
        // Example: 4000x3000 gives ratio 0.32 and a 1280x960 result. An image whose longer side is
        // at most 1280 keeps ratio 1 and is returned unscaled.
        val ratio = minOf(1f, OUTPUT_SIZE.toFloat() / maxOf(width, height))
        if (ratio == 1f) return this
        return Bitmap.createScaledBitmap(
            this,
            (width * ratio).toInt().coerceAtLeast(1),
            (height * ratio).toInt().coerceAtLeast(1),
            true
        )
    }

    private companion object {
        const val DIRECTORY_NAME = "candidate_photo_submissions"
        const val OUTPUT_SIZE = 1280
        const val JPEG_QUALITY = 85
        val UUID_PATTERN = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    }
}
