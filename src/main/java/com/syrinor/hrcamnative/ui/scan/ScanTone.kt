/*
 * Two tones exist for scan feedback: NONE and SUCCESS.
 */
package com.syrinor.hrcamnative.ui.scan

enum class ScanTone { NONE, SUCCESS }
