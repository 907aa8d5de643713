/*
 * Effect cleanup that sets the window's dim amount to 0.32 when the effect is disposed.
 */
package com.syrinor.hrcamnative.ui.candidate

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

private class WindowDimDisposable(private val window: Window) : DisposableEffectResult {
    override fun dispose() { window.setDimAmount(0.32f) }
}
