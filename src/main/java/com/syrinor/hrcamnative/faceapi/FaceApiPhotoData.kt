package com.syrinor.hrcamnative.faceapi

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64

/** Enrollment photo bytes as the page takes them. */
object FaceApiPhotoData {
    const val MAX_BYTES = 12_582_912

    /** Null when the stream holds more than MAX_BYTES. */
    fun readAtMost(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return out.toByteArray()
            if (out.size() + read > MAX_BYTES) return null
            out.write(buffer, 0, read)
        }
    }

    /** A data URL whose type follows the bytes' signature; null for anything but JPEG, PNG or WebP. */
    fun toDataUrl(bytes: ByteArray): String? {
        val type = when {
            bytes.startsWith(0xFF, 0xD8, 0xFF) -> "jpeg"
            bytes.startsWith(0x89, 0x50, 0x4E, 0x47) -> "png"
            bytes.startsWith(0x52, 0x49, 0x46, 0x46) && bytes.size > 12 &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
            else -> return null
        }
        return "data:image/$type;base64," + Base64.getEncoder().encodeToString(bytes)
    }

    private fun ByteArray.startsWith(vararg prefix: Int): Boolean =
        size >= prefix.size && prefix.indices.all { this[it] == prefix[it].toByte() }
}
