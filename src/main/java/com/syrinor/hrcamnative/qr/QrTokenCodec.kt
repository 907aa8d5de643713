/*
 * Parses a scanned HRC1.payload.signature string into a ParsedQrToken, or into an Invalid result
 * naming the stage that failed. Input is capped at 2048 ASCII chars. Both segments must be
 * canonical unpadded base64url, and the payload must be one strict JSON object holding each of the
 * six claim names exactly once. Claim ranges are checked last.
 */
package com.syrinor.hrcamnative.qr

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

import java.io.StringReader
import java.util.Base64

object QrTokenCodec {
    private const val MAX_INPUT = 2048
    private val fields = setOf("v", "eid", "iat", "exp", "n", "kid")

    fun parse(raw: String): QrParseResult {
        // Size and ASCII limits run before any split or decode, so oversized or non-ASCII input
        // never reaches the decoders.
        if (raw.length > MAX_INPUT || raw.any { it.code > 127 }) {
            return QrParseResult.Invalid("input")
        }
        val parts = raw.split('.')
        // For example, HRC1.a.b.c splits into four parts and fails here, while an empty segment
        // passes here but is refused by decode.
        if (parts.size != 3 || parts[0] != "HRC1") {
            return QrParseResult.Invalid("format")
        }
        val payload = decode(parts[1]) ?: return QrParseResult.Invalid("payload encoding")
        val signature = decode(parts[2]) ?: return QrParseResult.Invalid("signature encoding")
        // Exceptions map to the json reason, and the null case maps to claims.
        val claims = try {
            parseClaims(payload.toString(Charsets.UTF_8)) ?: return QrParseResult.Invalid("claims")
        } catch (_: Exception) {
            return QrParseResult.Invalid("json")
        }
        // iat is capped at Long.MAX_VALUE - 60 and checked first, so iat + 60 cannot overflow. For
        // example, iat 1000 passes only with exp exactly 1060.
        if (
            claims.v != 1 ||
            claims.eid <= 0 ||
            claims.iat !in 0..Long.MAX_VALUE - 60 ||
            claims.exp != claims.iat + 60 ||
            claims.n.isEmpty() ||
            claims.kid.isEmpty()
        ) {
            return QrParseResult.Invalid("claims")
        }
        return QrParseResult.Valid(ParsedQrToken(claims, payload, signature))
    }

    // Returns null when the set of claim names is wrong; malformed JSON throws.
    private fun parseClaims(source: String): QrClaims? {
        // Strict mode makes Gson refuse lenient syntax such as unquoted names or comments.
        val reader = JsonReader(StringReader(source)).apply { isLenient = false }
        val values = mutableMapOf<String, Any>()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // Rejecting repeats here means a payload like {"v":1,"v":2} cannot pass the later size
            // check with only five distinct names.
            if (name !in fields || values.containsKey(name)) {
                return null
            }
            values[name] = when (name) {
                "v" -> reader.nextInt()
                "eid", "iat", "exp" -> reader.nextLong()
                else -> reader.nextString()
            }
        }
        reader.endObject()
        // All six names must be present, and nothing may follow the object.
        if (values.size != fields.size || reader.peek() != JsonToken.END_DOCUMENT) {
            return null
        }
        return QrClaims(
            values["v"] as Int,
            values["eid"] as Long,
            values["iat"] as Long,
            values["exp"] as Long,
            values["n"] as String,
            values["kid"] as String
        )
    }

    private fun decode(value: String): ByteArray? = try {
        if (value.isEmpty() || value.contains('=') || !value.matches(Regex("[A-Za-z0-9_-]+"))) {
            null
        } else {
            val decoded = Base64.getUrlDecoder().decode(value)
            // Reject non-canonical encodings
            if (Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != value) {
                // For example, "AB" decodes to the single byte 0, which re-encodes as "AA", so
                // spare nonzero bits make it invalid.
                throw IllegalArgumentException()
            }
            decoded
        }
    } catch (_: IllegalArgumentException) {
        // Decoder errors, such as a lone trailing char, and the canonical check both end here as
        // null.
        null
    }
}
