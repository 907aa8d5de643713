package com.syrinor.hrcamnative.data

/** Configured backend endpoint and site. */
data class AppConfig(
    val serverUrl: String,
    val siteId: Int,
)
