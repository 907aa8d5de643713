/*
 * Turns outgoing commands into versioned JSON strings and parses incoming JSON strings back into
 * events. encode checks each command's fields with require, so bad input throws
 * IllegalArgumentException and no string is returned. decodeEvent does not throw: it returns null
 * for oversized, blank, non-object or wrong-version input, for an unknown type, for any field that
 * fails its check, and for any exception. The private JsonObject helpers accept only primitives of
 * the expected JSON kind, so a number sent as a string, or a string sent as a number, is rejected.
 * Both directions share the same image data-URL check.
 */
package com.syrinor.hrcamnative.faceapi

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object FaceApiProtocol {
    const val VERSION = 1
    private val gson = Gson()
    private val imageDataUrl = Regex(
        "^data:image/(?:jpeg|png|webp);base64,[A-Za-z0-9+/=_-]+$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Every command gets "v" first, then "type" and its own fields.
     */
    fun encode(command: FaceApiCommand): String {
        val json = JsonObject().apply { addProperty("v", VERSION) }
        when (command) {
            is FaceApiCommand.Start -> {
                requireGeneration(command.generation)
                json.addProperty("type", "start")
                json.addProperty("generation", command.generation)
            }
            FaceApiCommand.Stop -> json.addProperty("type", "stop")
            is FaceApiCommand.ReplaceEnrollment -> {
                requireGeneration(command.generation)
                // Compares the size of the id set with the list size: ids [a, b, a] give 2 against
                // 3, so encoding throws.
                require(command.descriptors.map { it.employeeId }.toSet().size == command.descriptors.size) {
                    "Enrollment employee ids must be unique"
                }
                json.addProperty("type", "replaceEnrollment")
                json.addProperty("generation", command.generation)
                json.add("descriptors", JsonArray().apply {
                    command.descriptors.forEach {
                        require(it.employeeId.isNotBlank()) { "Employee id must not be blank" }
                        // The same FaceApiDescriptorPolicy.isValid check is applied again when
                        // decoding an enrollmentReady event.
                        require(FaceApiDescriptorPolicy.isValid(it.descriptor)) {
                            "face-api descriptor must contain 128 finite values"
                        }
                        add(JsonObject().apply {
                            addProperty("employeeId", it.employeeId)
                            add("descriptor", it.descriptor.toJsonArray())
                        })
                    }
                })
            }
            is FaceApiCommand.EnrollPhoto -> {
                require(command.employeeId.isNotBlank()) { "Employee id must not be blank" }
                require(command.sourceVersion >= 0) { "Source photo version must not be negative" }
                require(isSupportedImageDataUrl(command.photoDataUrl)) { "Unsupported image data URL" }
                json.addProperty("type", "enrollPhoto")
                json.addProperty("employeeId", command.employeeId)
                json.addProperty("sourceVersion", command.sourceVersion)
                json.addProperty("photoDataUrl", command.photoDataUrl)
            }
        }
        return gson.toJson(json)
    }

    fun decodeEvent(raw: String): FaceApiEvent? {
        // The length limit is checked before parsing, so an oversized payload is rejected without
        // building a JSON tree.
        if (raw.isBlank() || raw.length > MAX_JSON_CHARS) return null
        return try {
            val parsed = JsonParser.parseString(raw)
            if (!parsed.isJsonObject) return null
            val obj = parsed.asJsonObject
            // "v" must be a JSON number equal to VERSION; the string "1" or the number 2 both give
            // null.
            if (obj.strictLong("v")?.takeIf { it == VERSION.toLong() } == null) return null
            // Each "?: return null" inside an arm leaves decodeEvent itself, so one missing or
            // invalid field drops the whole event.
            when (obj.strictString("type") ?: return null) {
                "modelsReady" -> FaceApiEvent.ModelsReady
                "noFace" -> FaceApiEvent.NoFace(obj.validGeneration() ?: return null)
                "motion" -> FaceApiEvent.Motion(obj.validGeneration() ?: return null)
                "tooFar" -> {
                    val coverage = obj.finiteFloat("coverage") ?: return null
                    // The range is inclusive: 0.35 and 1.0 pass, 1.2 returns null.
                    if (coverage !in 0f..1f) return null
                    FaceApiEvent.TooFar(coverage, obj.validGeneration() ?: return null)
                }
                "scanning" -> FaceApiEvent.Scanning(obj.validGeneration() ?: return null)
                "recognized" -> {
                    // Separates a frameDataUrl of the wrong type, such as a number, from one that
                    // is absent or null, since optionalString would give null for all three.
                    if (obj.hasInvalidOptionalString("frameDataUrl")) return null
                    val distance = obj.finiteFloat("distance")?.takeIf { it >= 0f } ?: return null
                    val frameDataUrl = obj.optionalString("frameDataUrl")
                    if (frameDataUrl != null && !isSupportedImageDataUrl(frameDataUrl)) return null
                    FaceApiEvent.Recognized(
                        obj.strictString("employeeId")?.takeIf { it.isNotBlank() } ?: return null,
                        distance,
                        obj.validGeneration() ?: return null,
                        frameDataUrl,
                    )
                }
                "enrollmentReady" -> FaceApiEvent.EnrollmentReady(
                    obj.strictString("employeeId")?.takeIf { it.isNotBlank() } ?: return null,
                    obj.nonNegativeInt("sourceVersion") ?: return null,
                    obj.floatArray("descriptor")?.takeIf(FaceApiDescriptorPolicy::isValid) ?: return null,
                )
                "enrollmentFailed" -> FaceApiEvent.EnrollmentFailed(
                    obj.strictString("employeeId")?.takeIf { it.isNotBlank() } ?: return null,
                    obj.nonNegativeInt("sourceVersion") ?: return null,
                    obj.strictString("reason")?.takeIf { it.isNotBlank() } ?: return null,
                )
                "recoverableError" -> {
                    if (obj.hasInvalidOptionalString("message")) return null
                    FaceApiEvent.RecoverableError(
                        obj.strictString("code")?.takeIf { it.isNotBlank() } ?: return null,
                        obj.optionalString("message"),
                        // A present, non-null generation must be a valid non-negative number.
                        obj.optionalNonNegativeLong("generation") ?: if (obj.has("generation") && !obj["generation"].isJsonNull) return null else null,
                    )
                }
                "fatalError" -> {
                    if (obj.hasInvalidOptionalString("message")) return null
                    FaceApiEvent.FatalError(
                        obj.strictString("code")?.takeIf { it.isNotBlank() } ?: return null,
                        obj.optionalString("message"),
                    )
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The length is tested before the regex runs, so very long strings are not matched.
     */
    fun isSupportedImageDataUrl(value: String): Boolean =
        value.length <= MAX_DATA_URL_CHARS && imageDataUrl.matches(value)

    private fun requireGeneration(generation: Long) {
        require(generation >= 0) { "Generation must not be negative" }
    }

    private fun FloatArray.toJsonArray(): JsonArray =
        JsonArray().also { array -> forEach { array.add(it) } }

    private fun JsonObject.validGeneration(): Long? =
        strictLong("generation")?.takeIf { it >= 0 }

    /**
     * Out-of-range values give null rather than wrapping: 3000000000 is above Int.MAX_VALUE and is
     * rejected.
     */
    private fun JsonObject.nonNegativeInt(name: String): Int? =
        strictLong(name)?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt()

    private fun JsonObject.optionalNonNegativeLong(name: String): Long? =
        if (has(name) && !get(name).isJsonNull) strictLong(name)?.takeIf { it >= 0 } else null

    /**
     * Reads the number's literal text, so 1.5 or 1e3 fails toLongOrNull and gives null; only
     * integer literals pass.
     */
    private fun JsonObject.strictLong(name: String): Long? {
        val value = get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber } ?: return null
        return value.asString.toLongOrNull()
    }

    private fun JsonObject.finiteFloat(name: String): Float? {
        val value = get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber } ?: return null
        // A literal too large for Float, such as 1e39, parses to Infinity and is rejected here.
        return value.asString.toFloatOrNull()?.takeIf { it.isFinite() }
    }

    /**
     * Accepts only JSON strings; Gson's asString would otherwise turn a number into text.
     */
    private fun JsonObject.strictString(name: String): String? {
        val value = get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString } ?: return null
        return value.asString
    }

    private fun JsonObject.optionalString(name: String): String? =
        if (has(name) && !get(name).isJsonNull) strictString(name) else null

    private fun JsonObject.hasInvalidOptionalString(name: String): Boolean =
        has(name) && !get(name).isJsonNull && strictString(name) == null

    private fun JsonObject.floatArray(name: String): FloatArray? {
        val array = get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        // A return null inside the initializer leaves floatArray, so one non-numeric or non-finite
        // element rejects the whole array; an empty JSON array gives an empty FloatArray.
        return FloatArray(array.size()) { index ->
            val value = array[index].takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber } ?: return null
            value.asString.toFloatOrNull()?.takeIf { it.isFinite() } ?: return null
        }
    }

    /**
     * A frame data URL of up to 17,000,000 characters still fits under this 20,000,000 limit for
     * the whole message.
     */
    private const val MAX_JSON_CHARS = 20_000_000
    private const val MAX_DATA_URL_CHARS = 17_000_000
}
