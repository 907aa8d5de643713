/*
 * Decodes QR codes from bitmaps with an ML Kit scanner limited to that format. scan suspends until
 * processing ends, then returns the first non-empty raw value, or null if there is none. close
 * releases the scanner.
 */
package com.syrinor.hrcamnative.ui.qr

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.tasks.await

class QrScannerEngine {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )

    suspend fun scan(bitmap: Bitmap): String? {
        // Rotation 0 treats the bitmap as already upright, and if the task fails, await throws.
        val result = scanner.process(InputImage.fromBitmap(bitmap, 0)).await()
        return result.asSequence().mapNotNull { it.rawValue?.takeIf(String::isNotEmpty) }.firstOrNull()
    }

    fun close() = scanner.close()
}
