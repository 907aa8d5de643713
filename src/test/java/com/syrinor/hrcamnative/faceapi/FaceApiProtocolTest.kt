/*
 * Checks the JSON bridge with the face-api page in both directions: decodeEvent returns an event
 * only when the version, the type and every field pass, and null otherwise, while encode throws
 * IllegalArgumentException for commands the page could not use.
 */
package com.syrinor.hrcamnative.faceapi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FaceApiProtocolTest {
    /**
     * 128 comma-separated copies of 0.01, a descriptor long enough to decode, unlike the
     * single-value one in the refused list.
     */
    private val descriptor = List(128) { "0.01" }.joinToString(",")

    @Test
    fun eventsDecodeOnlyWhenEveryFieldIsRight() {
        assertEquals(FaceApiEvent.ModelsReady, FaceApiProtocol.decodeEvent("""{"v":1,"type":"modelsReady"}"""))
        assertEquals(FaceApiEvent.TooFar(0.2f, 3), FaceApiProtocol.decodeEvent("""{"v":1,"type":"tooFar","coverage":0.2,"generation":3}"""))
        assertEquals(
            FaceApiEvent.Recognized("7", 0.3f, 2, "data:image/jpeg;base64,AAAA"),
            FaceApiProtocol.decodeEvent("""{"v":1,"type":"recognized","employeeId":"7","distance":0.3,"generation":2,"frameDataUrl":"data:image/jpeg;base64,AAAA"}"""),
        )
        // Each line breaks one rule: v as a string or as 2, coverage above 1, a negative or
        // fractional generation, a negative distance, a frame URL of another media type or not a
        // string, a one-value descriptor, a blank employee id, a generation as a string, an
        // unknown type, and text that is not JSON.
        val refused = listOf(
            """{"v":"1","type":"modelsReady"}""",
            """{"v":2,"type":"modelsReady"}""",
            """{"v":1,"type":"tooFar","coverage":1.01,"generation":3}""",
            """{"v":1,"type":"noFace","generation":-1}""",
            """{"v":1,"type":"noFace","generation":1.0}""",
            """{"v":1,"type":"recognized","employeeId":"7","distance":-0.1,"generation":2}""",
            """{"v":1,"type":"recognized","employeeId":"7","distance":0.1,"generation":2,"frameDataUrl":"data:text/html;base64,AA"}""",
            """{"v":1,"type":"recognized","employeeId":"7","distance":0.1,"generation":2,"frameDataUrl":5}""",
            """{"v":1,"type":"enrollmentReady","employeeId":"7","sourceVersion":1,"descriptor":[0.1]}""",
            """{"v":1,"type":"enrollmentFailed","employeeId":" ","sourceVersion":1,"reason":"x"}""",
            """{"v":1,"type":"recoverableError","code":"x","generation":"1"}""",
            """{"v":1,"type":"unknown"}""",
            "not json",
        )
        // The input itself is the assertion message, so a failure names the line that decoded.
        refused.forEach { assertNull(it, FaceApiProtocol.decodeEvent(it)) }
        assertEquals(128, (FaceApiProtocol.decodeEvent(
            """{"v":1,"type":"enrollmentReady","employeeId":"7","sourceVersion":1,"descriptor":[$descriptor]}""",
        ) as FaceApiEvent.EnrollmentReady).descriptor.size)
    }

    @Test
    fun commandsRefuseWhatThePageCouldNotUse() {
        val valid = FloatArray(128) { 0.1f }
        // Compared as an exact string, so the field order and the absence of spaces are part of
        // the contract.
        assertEquals("""{"v":1,"type":"start","generation":4}""", FaceApiProtocol.encode(FaceApiCommand.Start(4)))
        assertThrows(IllegalArgumentException::class.java) { FaceApiProtocol.encode(FaceApiCommand.Start(-1)) }
        assertThrows(IllegalArgumentException::class.java) {
            // Two enrollments with the same employee id in one ReplaceEnrollment are refused, as
            // is a descriptor of 127 values.
            FaceApiProtocol.encode(FaceApiCommand.ReplaceEnrollment(1, listOf(FaceApiEnrollment("7", valid), FaceApiEnrollment("7", valid))))
        }
        assertThrows(IllegalArgumentException::class.java) {
            FaceApiProtocol.encode(FaceApiCommand.ReplaceEnrollment(1, listOf(FaceApiEnrollment("7", FloatArray(127)))))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // EnrollPhoto refuses an https address as the photo source.
            FaceApiProtocol.encode(FaceApiCommand.EnrollPhoto("7", 1, "https://example.org/a.jpg"))
        }
    }
}
