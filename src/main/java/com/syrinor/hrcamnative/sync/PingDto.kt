/*
 * Holds a ping reply: status flags, server time and error text, all defaulted.
 */
package com.syrinor.hrcamnative.sync

data class PingDto(val ok: Boolean = false, val database: Boolean = false, val serverTime: String? = null, val error: String? = null)
