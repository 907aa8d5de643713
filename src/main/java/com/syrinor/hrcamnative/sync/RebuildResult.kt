/*
 * Counts of rebuild attempts made and how many recovered.
 */
package com.syrinor.hrcamnative.sync

data class RebuildResult(val tried: Int, val recovered: Int)
