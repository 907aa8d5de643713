package com.syrinor.hrcamnative.faceapi

/** Where an enrollment photo comes from: a file on the device, or the server's photo URL. */
sealed interface FaceApiPhotoSource {
    data class Local(val path: String) : FaceApiPhotoSource

    data class Remote(val url: String) : FaceApiPhotoSource
}
