// Stand-in for ML Kit's FaceDetectorOptions: only the members that the app calls.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val performanceMode: Int, val minFaceSize: Float) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int): Builder = apply { performanceMode = mode }

        /**
         * Ignored, like enableTracking; ML Kit would then fill eye probabilities and tracking ids.
         */
        fun setClassificationMode(mode: Int): Builder = this

        fun enableTracking(): Builder = this

        fun setMinFaceSize(size: Float): Builder = apply { minFaceSize = size }

        fun build(): FaceDetectorOptions = FaceDetectorOptions(performanceMode, minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
