/*
 * Tracks which photo file the candidate flow owns and guards its handoff to a queue, with every
 * method synchronized on the instance. replace works only outside a handoff. beginQueue and
 * finishQueue bracket a handoff, and replaceDuringQueue works only inside one. cleanupIfIdle
 * deletes the owned file only when no handoff runs.
 */
package com.syrinor.hrcamnative.ui.candidate

internal class CandidatePhotoOwnership {
    private var path: String? = null
    private var queueInProgress = false

    @Synchronized
    fun replace(newPath: String): String? {
        check(!queueInProgress) { "Cannot replace a photo during queue handoff" }
        val previous = path
        path = newPath
        return previous
    }

    @Synchronized
    fun beginQueue(fallbackPath: String): String {
        check(!queueInProgress) { "Candidate photo is already being queued" }
        queueInProgress = true
        if (path == null) path = fallbackPath
        return requireNotNull(path)
    }

    @Synchronized
    fun replaceDuringQueue(newPath: String): String? {
        check(queueInProgress) { "Queue handoff has not started" }
        val previous = path
        path = newPath
        return previous
    }

    @Synchronized
    fun finishQueue() {
        path = null
        queueInProgress = false
    }

    @Synchronized
    fun cleanupIfIdle(delete: (String) -> Boolean): Boolean {
        if (queueInProgress) return false
        val currentPath = path ?: return true
        if (!delete(currentPath)) return false
        // If the delete callback itself replaced the path, the new path is kept.
        if (path == currentPath) path = null
        return true
    }
}
