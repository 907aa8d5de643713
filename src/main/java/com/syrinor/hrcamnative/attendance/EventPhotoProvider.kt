package com.syrinor.hrcamnative.attendance

/**
 * Lazy producer for an event-photo path.
 *
 * Used by [AttendanceRecorder.record] so the photo is only created after the
 * recorder has confirmed the attendance passes the site + duplicate guards.
 */
interface EventPhotoProvider {
    /** Encode + persist the photo, returning its absolute path or null on failure. */
    fun create(): String?

    /** Best-effort cleanup. Called when the DB insert fails. */
    fun delete(path: String)
}
