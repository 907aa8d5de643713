// Stand-in for ML Kit's Face: only the members that the app reads. The stand-in detector finds
// boxes only, so the eye probabilities and the tracking id are unknown (null), as ML Kit gives
// them when classification or tracking is off.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(
    val boundingBox: Rect,
    val leftEyeOpenProbability: Float? = null,
    val rightEyeOpenProbability: Float? = null,
    val trackingId: Int? = null,
)
