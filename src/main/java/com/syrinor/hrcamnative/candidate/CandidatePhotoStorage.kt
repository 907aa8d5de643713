/*
 * File writing, deletion and upload scheduling used by the repository; write returns the stored
 * path.
 */
package com.syrinor.hrcamnative.candidate

import android.graphics.Bitmap

interface CandidatePhotoStorage {
    fun write(bitmap: Bitmap, uuid: String): String
    fun delete(path: String): Boolean
    fun enqueueUpload()
}
