/*
 * Holds an integer rectangle by its left, top, right and bottom edges.
 */
package com.syrinor.hrcamnative.ml

data class BoxRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
