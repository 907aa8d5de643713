/*
 * Decides from a stored enrollment snapshot whether the terminal may be used at the current site
 * and whether it must register again. A null snapshot, a site mismatch or a blank connection id
 * blocks use and forces registration.
 */
package com.syrinor.hrcamnative.data

object TerminalEnrollmentPolicy {
    fun canUse(
        snapshot: TerminalEnrollmentSnapshot?,
        currentSiteId: Int,
    ): Boolean {
        val current = snapshot ?: return false
        return current.siteId == currentSiteId &&
            current.connectionId.isNotBlank() &&
            current.status == TerminalEnrollmentStatus.APPROVED
    }

    fun requiresRegistration(
        snapshot: TerminalEnrollmentSnapshot?,
        currentSiteId: Int,
    ): Boolean {
        val current = snapshot ?: return true
        if (current.siteId != currentSiteId || current.connectionId.isBlank()) {
            return true
        }
        // A snapshot that matches the site and has a status other than APPROVED, UNREGISTERED or
        // ERROR makes both checks return false.
        return setOf(
            TerminalEnrollmentStatus.UNREGISTERED,
            TerminalEnrollmentStatus.ERROR,
        ).contains(current.status)
    }
}
