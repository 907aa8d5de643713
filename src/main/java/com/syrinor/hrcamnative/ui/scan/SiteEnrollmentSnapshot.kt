/*
 * Holds a site id, a generation number and faces, each a string paired with a float array.
 */
package com.syrinor.hrcamnative.ui.scan

data class SiteEnrollmentSnapshot(
    val siteId: Int,
    val generation: Long,
    val faces: List<Pair<String, FloatArray>>,
)
