/*
 * An access event serialized by Gson with employee, site and event time; type and localEventId are
 * optional and default to null.
 */
package com.syrinor.hrcamnative.sync

import com.google.gson.annotations.SerializedName

data class AccessEventDto(
    @SerializedName("employeeId") val employeeId: Long,
    @SerializedName("siteId") val siteId: Int,
    @SerializedName("eventTime") val eventTime: String,
    @SerializedName("type") val type: String? = null,
    @SerializedName("localEventId") val localEventId: String? = null,
)
