package com.syrinor.hrcamnative.faceapi

/**
 * What the face-api page posts back, as FaceApiProtocol.decodeEvent builds it. Scan events carry
 * the generation of the start command they belong to.
 */
sealed interface FaceApiEvent {
    data object ModelsReady : FaceApiEvent

    data class NoFace(val generation: Long) : FaceApiEvent

    data class Motion(val generation: Long) : FaceApiEvent

    data class TooFar(val coverage: Float, val generation: Long) : FaceApiEvent

    data class Scanning(val generation: Long) : FaceApiEvent

    data class Recognized(
        val employeeId: String,
        val distance: Float,
        val generation: Long,
        val frameDataUrl: String?,
    ) : FaceApiEvent

    data class EnrollmentReady(
        val employeeId: String,
        val sourceVersion: Int,
        val descriptor: FloatArray,
    ) : FaceApiEvent

    data class EnrollmentFailed(
        val employeeId: String,
        val sourceVersion: Int,
        val reason: String,
    ) : FaceApiEvent

    data class RecoverableError(val code: String, val message: String?, val generation: Long?) : FaceApiEvent

    data class FatalError(val code: String, val message: String?) : FaceApiEvent
}
