// Stand-in for ML Kit's BarcodeScannerOptions: only the members that the app calls.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private var formats = emptySet<Int>()

        fun setBarcodeFormats(format: Int, vararg more: Int): Builder = apply { formats = setOf(format) + more.toSet() }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}
