/*
 * Turns a per-item key function into a lookup by list index, so an index outside the list throws.
 */
package com.syrinor.hrcamnative.ui.candidate

private class CandidatePhotoSheetItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
