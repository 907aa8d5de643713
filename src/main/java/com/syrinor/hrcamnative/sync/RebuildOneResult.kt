/*
 * Whether one rebuild was attempted and whether it recovered anything.
 */
package com.syrinor.hrcamnative.sync

data class RebuildOneResult(val tried: Boolean, val recovered: Boolean)
