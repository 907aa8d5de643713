/*
 * Turns an employee photo, downloaded from a URL or read from a local file, into a face embedding.
 * Each entry point decodes a bitmap, respecting its EXIF orientation, then passes it to
 * embedSingleFace. That method detects faces, crops the single face to 112×112 and validates the
 * embedding. Failures come back as an EnrollResult with an EnrollmentFailure rather than as
 * exceptions. Every decoded or intermediate bitmap is recycled in a finally block. The analyzer
 * and embedder live as long as this object, so close must be called once it is no longer used.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.syrinor.hrcamnative.ml.BoxRect
import com.syrinor.hrcamnative.ml.FaceEmbedder
import com.syrinor.hrcamnative.ml.MlKitFaceAnalyzer
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Z fotky zamestnanca (URL alebo lokálny súbor) vytvorí embedding:
 * detekcia tváre → crop → 112×112 → embedding.
 */
class PhotoEnroller(private val context: Context) {

    private val analyzer = MlKitFaceAnalyzer(MlKitFaceAnalyzer.Mode.ACCURATE)
    private val embedder = FaceEmbedder(context)

    /**
     * One client is shared by every download, so each call waits at most 15 s to connect and 25 s
     * between reads.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /** Embedding z lokálne uloženej fotky. */
    suspend fun embedFromLocal(localPath: String): FloatArray? =
        embedFromLocalDetailed(localPath).embedding

    /**
     * If decoding fails, the result is PHOTO_UNAVAILABLE. Otherwise the input path is attached to
     * whatever result embedding gives, including failures.
     */
    suspend fun embedFromLocalDetailed(localPath: String): EnrollResult {
        val bmp = decodeLocalBitmapRespectingExif(localPath)
            ?: return EnrollResult(embedding = null, photoPath = localPath, failure = EnrollmentFailure.PHOTO_UNAVAILABLE)
        return try {
            embedSingleFace(bmp).copy(photoPath = localPath)
        } finally {
            bmp.recycle()
        }
    }

    /**
     * Vráti EnrollResult s embeddingom ak prebehol celý pipeline,
     * inak s EnrollmentFailure.
     */
    suspend fun enroll(url: String, employeeId: String): EnrollResult {
        val bitmap = download(url) ?: return EnrollResult(
            embedding = null,
            photoPath = null,
            failure = EnrollmentFailure.PHOTO_UNAVAILABLE,
        )
        return try {
            // Zdrojovú fotku uloží ešte pred embeddingom, teda aj pri zlyhaní.
            val path = savePhoto(bitmap, employeeId)
            // The embedding result always carries a null photoPath, so it is replaced with the
            // saved path, which is itself null when saving failed.
            embedSingleFace(bitmap).copy(photoPath = path)
        } finally {
            bitmap.recycle()
        }
    }

    /** Rovnaký pipeline ako enroll, vráti len embedding. */
    suspend fun embedFromUrl(url: String): FloatArray? {
        val bitmap = download(url) ?: return null
        return try { embedSingleFace(bitmap).embedding } finally { bitmap.recycle() }
    }

    /**
     * Requires exactly one detected face: zero faces or two or more both give FACE_NOT_FOUND. A
     * null embedding, or one rejected by EmbeddingPolicy, gives INVALID_VECTOR.
     */
    private suspend fun embedSingleFace(bitmap: Bitmap): EnrollResult {
        val faces = analyzer.faces(bitmap)
        val face = faces.singleOrNull()
            ?: return EnrollResult(embedding = null, photoPath = null, failure = EnrollmentFailure.FACE_NOT_FOUND)
        val b = face.boundingBox
        val crop = cropAndResize(bitmap, BoxRect(b.left, b.top, b.right, b.bottom), 112)
        try {
            val embedding = embedder.embed(crop)?.takeIf { EmbeddingPolicy.isValidEmbedding(it) }
                ?: return EnrollResult(embedding = null, photoPath = null, failure = EnrollmentFailure.INVALID_VECTOR)
            return EnrollResult(embedding = embedding, photoPath = null)
        } finally {
            // The identity check keeps this from recycling the caller's bitmap, which the caller
            // recycles itself.
            if (crop !== bitmap) crop.recycle()
        }
    }

    /**
     * The box may reach outside the image. Its left and top are clamped inside it, and width and
     * height are kept between 1 and the remaining space. For example, on a 100 px wide image with
     * left -10 and right 50, l becomes 0 and the width is 60, so columns 0 to 59 are cropped.
     */
    private fun cropAndResize(src: Bitmap, box: BoxRect, outSize: Int): Bitmap {
        val l = box.left.coerceIn(0, src.width - 1)
        val t = box.top.coerceIn(0, src.height - 1)
        val cropped = Bitmap.createBitmap(
            src, l, t,
            (box.right - box.left).coerceAtLeast(1).coerceAtMost(src.width - l),
            (box.bottom - box.top).coerceAtLeast(1).coerceAtMost(src.height - t),
        )
        try {
            val scaled = Bitmap.createScaledBitmap(cropped, outSize, outSize, true)
            // The intermediate crop is freed only when it is neither the returned bitmap nor the
            // source.
            if (scaled !== cropped && cropped !== src) cropped.recycle()
            return scaled
        } catch (t: Throwable) {
            if (cropped !== src) cropped.recycle()
            throw t
        }
    }

    /**
     * Overwrites one JPEG per employeeId at quality 88. Any exception yields null, so enroll still
     * continues to embedding.
     */
    private fun savePhoto(bitmap: Bitmap, employeeId: String): String? = try {
        val dir = File(context.filesDir, "employee_photos").apply { mkdirs() }
        val file = File(dir, "$employeeId.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        file.absolutePath
    } catch (_: Exception) { null }

    /**
     * Blocks the calling thread through execute. A non-successful status, a missing body or any
     * exception returns null.
     */
    private fun download(url: String): Bitmap? = try {
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) null else resp.body?.let(::decodeDownloadedBody)
        }
    } catch (_: Exception) { null }

    /**
     * 20_971_520 bytes is 20 × 1024 × 1024. An unknown length (-1) passes this check, so the copy
     * is capped again. The temp file is deleted even when decoding fails.
     */
    private fun decodeDownloadedBody(body: ResponseBody): Bitmap? {
        // Limit 20 MB na stiahnutú fotku.
        if (body.contentLength() > 20_971_520L) return null
        val tempFile = File.createTempFile("employee-photo-", ".image", context.cacheDir)
        return try {
            body.byteStream().use { input ->
                tempFile.outputStream().use { output ->
                    copyWithLimit(input, output, 20_971_520L)
                }
            }
            decodeLocalBitmapRespectingExif(tempFile.absolutePath)
        } finally {
            tempFile.delete()
        }
    }

    /**
     * Reads only the dimensions first to pick inSampleSize, then decodes for real. An unreadable
     * EXIF block falls back to normal orientation.
     */
    private fun decodeLocalBitmapRespectingExif(localPath: String): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(localPath, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = calculatePhotoSampleSize(bounds.outWidth, bounds.outHeight)
        }
        val raw = BitmapFactory.decodeFile(localPath, options) ?: return null
        val orientation = try {
            ExifInterface(localPath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        applyExifTransform(raw, orientation)
    } catch (_: Exception) { null }

    private fun applyExifTransform(bitmap: Bitmap, orientation: Int): Bitmap {
        val transform = exifTransformFor(orientation)
        if (transform == ExifTransform()) return bitmap
        val matrix = Matrix()
        // The rotation comes before the flip because postScale appends after postRotate.
        if (transform.rotationDegrees != 0) matrix.postRotate(transform.rotationDegrees.toFloat())
        if (transform.flipHorizontal) matrix.postScale(-1f, 1f)
        return try {
            val transformed = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true,
            )
            // createBitmap can return the same instance, so the original is recycled only when a
            // new bitmap was made.
            if (transformed !== bitmap) bitmap.recycle()
            transformed
        } catch (t: Throwable) {
            bitmap.recycle()
            throw t
        }
    }

    /**
     * The embedder is closed even if closing the analyzer throws.
     */
    fun close() { try { analyzer.close() } finally { embedder.close() } }
}
