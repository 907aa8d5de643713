// Stand-in for ML Kit's barcode scanning (its native code can't run on the JVM): QR codes are
// decoded by ZXing from the image's pixels. Only the members that the app calls.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

interface BarcodeScanner : AutoCloseable {
    fun process(image: InputImage): Task<List<Barcode>>

    override fun close()
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        private val reader = QRCodeReader()

        override fun process(image: InputImage): Task<List<Barcode>> {
            // Only QR codes are read, at most one per image, decoded at once on the calling
            // thread; ML Kit detects every requested format and all codes, asynchronously.
            if (Barcode.FORMAT_QR_CODE !in options.formats) return Tasks.forResult(emptyList())
            val source = RGBLuminanceSource(image.bitmap.width, image.bitmap.height, image.argbPixels())
            return try {
                val result = reader.decode(
                    BinaryBitmap(HybridBinarizer(source)),
                    mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)),
                )
                Tasks.forResult(listOf(Barcode(result.text, Barcode.FORMAT_QR_CODE)))
            } catch (_: NotFoundException) {
                Tasks.forResult(emptyList())
            } catch (e: Exception) {
                Tasks.forException(e)
            } finally {
                reader.reset()
            }
        }

        override fun close() = Unit
    }
}
