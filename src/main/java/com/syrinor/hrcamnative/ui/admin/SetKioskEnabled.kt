/*
 * Writes the kiosk flag fixed at construction to KioskStore; every invocation stores that same
 * value.
 */
package com.syrinor.hrcamnative.ui.admin

import com.syrinor.hrcamnative.data.KioskStore
import kotlinx.coroutines.CoroutineScope

internal class SetKioskEnabled(
    private val kioskStore: KioskStore,
    private val enabled: Boolean,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        kioskStore.set(enabled)
    }
}
