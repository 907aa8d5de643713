/*
 * Declares an empty class that carries no state or behavior.
 */
package com.syrinor.hrcamnative.ui.qr

class QrFrameLease
