package com.syrinor.hrcamnative.ui.scan

import android.util.Size

/** Which camera and frame size a scan screen analyses. */
enum class CameraAnalysisProfile(val analysisSize: Size) {
    FACE(Size(640, 480)),
    QR(Size(1280, 720)),
}
