/*
 * Lists the ways enrollment can fail, each with a string form for storage.
 */
package com.syrinor.hrcamnative.sync

enum class EnrollmentFailure(val storedValue: String) {
    PHOTO_UNAVAILABLE("photo_unavailable"),
    FACE_NOT_FOUND("face_not_found"),
    INVALID_VECTOR("invalid_vector")
}
