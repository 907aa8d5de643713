/*
 * Item key function that returns null for any item it is given.
 */
package com.syrinor.hrcamnative.ui.candidate

private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
