/*
 * Power levels published by AppPowerState, from active through dimmed to sleep.
 */
package com.syrinor.hrcamnative.power

enum class PowerMode { ACTIVE, DIMMED, SLEEP }
