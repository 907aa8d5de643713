package com.syrinor.hrcamnative.data

/** Configured backend endpoint and site. */
data class AppConfig(
    val serverUrl: String,
    val siteId: Int,
) {
    /** Both a server and a site are set. */
    val configured: Boolean get() = serverUrl.isNotBlank() && siteId > 0
}
