/*
 * Returns an enlarged or shrunk face box for cropping. The scale is capped so the box fits the
 * frame: w 100, srcW 151 and scale 2 give s 1.5.
 */
package com.syrinor.hrcamnative.ml

import kotlin.math.min

object ScaledBox {
    /** Scales a box around its center and shifts it to stay inside the source frame. */
    fun get(srcW: Int, srcH: Int, x: Int, y: Int, w: Int, h: Int, scale: Float): BoxRect {
        var s = scale
        s = min(s, (srcH - 1).toFloat() / h)
        s = min(s, (srcW - 1).toFloat() / w)

        val midX = w / 2f + x
        val midY = h / 2f + y
        var left = midX - w * s / 2f
        var top = midY - h * s / 2f
        var right = midX + w * s / 2f
        var bottom = midY + h * s / 2f

        // Each overflow shifts the box back inside while keeping its size, so the crop is moved
        // rather than clipped.
        if (left < 0) { right -= left; left = 0f }
        if (top < 0) { bottom -= top; top = 0f }
        if (right > srcW - 1) { left -= right - srcW + 1; right = (srcW - 1).toFloat() }
        if (bottom > srcH - 1) { top -= bottom - srcH + 1; bottom = (srcH - 1).toFloat() }

        return BoxRect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
    }
}
