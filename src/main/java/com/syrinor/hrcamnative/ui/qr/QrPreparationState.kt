/*
 * States QrPreparationController emits: Preparing first, then Ready or Failed.
 */
package com.syrinor.hrcamnative.ui.qr

sealed interface QrPreparationState {
    data object Preparing : QrPreparationState
    data object Ready : QrPreparationState
    data object Failed : QrPreparationState
}
