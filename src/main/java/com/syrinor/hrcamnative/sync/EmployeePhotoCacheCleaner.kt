/*
 * Deletes a cached photo file; it returns false for a null or blank path, a path that is not a
 * regular file, or a delete that fails or throws.
 */
package com.syrinor.hrcamnative.sync

import java.io.File

class EmployeePhotoCacheCleaner {
    fun deleteStalePhoto(path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        val file = File(path)
        return file.isFile && runCatching { file.delete() }.getOrDefault(false)
    }
}
