/*
 * Statuses a scan recognition step can report, including error cases.
 */
package com.syrinor.hrcamnative.ui.scan

enum class ScanRecognitionEvent {
    NoFace,
    FaceDetected,
    Unknown,
    Spoof,
    NeedBlink,
    TooFar,
    Recognized,
    Duplicate,
    Error,
    CameraUnavailable,
}
