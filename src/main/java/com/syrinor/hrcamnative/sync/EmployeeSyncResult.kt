/*
 * Counts from one employee sync: rows updated and rows removed.
 */
package com.syrinor.hrcamnative.sync

data class EmployeeSyncResult(val updated: Int, val removed: Int)
