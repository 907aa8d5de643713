// Stand-in for the HR/CRM server (/cameraObject/api/*.php), written from the app's callers and
// DTOs: employees and their photos from a data folder that a tester edits (employees.json and the
// photo files it names), access events, terminal enrollment with ECDSA-signed status requests,
// signed candidate photo uploads, and Ed25519 QR keys with signed QR tokens. Everything it answers
// is computed from its data and the request. Tester endpoints live under /admin/.
package com.syrinor.hrserver

import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID

class HrServer(val dataDir: File, port: Int = 0) {
    /** All fields have defaults, so Gson builds it through the no-argument constructor. */
    data class Employee(
        val id: Long = 0,
        val siteId: Int = 0,
        val name: String = "",
        val photo: String = "",
        val photoVersion: Int = 0,
        val status: Int = 100,
        val updatedAt: String? = null,
        val deletedAt: String? = null,
    )

    data class Terminal(
        val connectionId: String,
        val installationId: String,
        val siteId: Int,
        val deviceModel: String,
        val publicKeyPem: String,
        var status: String,
    )

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val qrKey: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val qrKeyId = "k" + UUID.randomUUID().toString().take(8)
    private val seenNonces = mutableSetOf<String>()
    val terminals = mutableListOf<Terminal>()
    val events = mutableListOf<JsonObject>()
    val candidatePhotos = mutableListOf<JsonObject>()

    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        http.createContext("/") { exchange ->
            try {
                synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                reply(exchange, 500, mapOf("error" to "server_error", "message" to e.toString()))
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): HrServer = apply { http.start() }

    fun stop() = http.stop(0)

    fun employees(): List<Employee> {
        val file = File(dataDir, "employees.json")
        if (!file.isFile) return emptyList()
        return gson.fromJson(file.readText(), object : TypeToken<List<Employee>>() {}.type)
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        val api = "/cameraObject/api/"
        when {
            path == api + "ping.php" -> reply(exchange, 200, mapOf("ok" to true, "database" to true, "serverTime" to now()))
            path == api + "employees.php" -> {
                val siteId = query["siteId"]?.toIntOrNull() ?: return error(exchange, 400, "site_required")
                reply(exchange, 200, employees().filter { it.siteId == siteId && it.deletedAt == null }.map(::dto))
            }
            path == api + "changes.php" -> changes(exchange, query)
            path == api + "photo.php" -> photo(exchange, query["src"].orEmpty())
            path == api + "access-event.php" -> accessEvent(exchange)
            path == api + "terminal-enrollment.php" -> enrollment(exchange)
            path == api + "candidate-photo.php" -> candidatePhoto(exchange)
            path == api + "qr-keys.php" -> reply(
                exchange,
                200,
                mapOf(
                    "serverTime" to now(),
                    "keys" to listOf(mapOf("keyId" to qrKeyId, "algorithm" to "Ed25519", "publicKey" to b64url(rawQrPublicKey()))),
                ),
            )
            path == "/admin/terminals" -> reply(exchange, 200, terminals)
            path.startsWith("/admin/terminals/") -> {
                // /admin/terminals/{connectionId}/{approve|reject|revoke}
                val (id, action) = path.removePrefix("/admin/terminals/").split('/').let { it[0] to it.getOrElse(1) { "" } }
                val terminal = terminals.firstOrNull { it.connectionId == id } ?: return error(exchange, 404, "terminal_not_found")
                terminal.status = when (action) {
                    "approve" -> "approved"
                    "reject" -> "rejected"
                    "revoke" -> "revoked"
                    else -> return error(exchange, 400, "unknown_action")
                }
                reply(exchange, 200, terminal)
            }
            path == "/admin/events" -> reply(exchange, 200, events)
            path == "/admin/candidate-photos" -> reply(exchange, 200, candidatePhotos)
            path == "/admin/qr-token.png" -> {
                // The token as a QR code picture, for the terminal's camera.
                val eid = query["employeeId"]?.toLongOrNull() ?: return error(exchange, 400, "employee_required")
                val matrix = QRCodeWriter().encode(qrToken(eid, keyId = query["kid"] ?: qrKeyId), BarcodeFormat.QR_CODE, 600, 600)
                val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
                val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.write(png)
            }
            path == "/admin/qr-token" -> {
                val eid = query["employeeId"]?.toLongOrNull() ?: return error(exchange, 400, "employee_required")
                val iat = query["iat"]?.toLongOrNull() ?: Instant.now().epochSecond
                val text = qrToken(eid, iat, query["kid"] ?: qrKeyId)
                exchange.sendResponseHeaders(200, text.length.toLong())
                exchange.responseBody.write(text.toByteArray())
            }
            else -> error(exchange, 404, "not_found")
        }
    }

    /** A signed QR token in the form the terminal parses: HRC1.<payload>.<signature>. */
    fun qrToken(employeeId: Long, iat: Long = Instant.now().epochSecond, keyId: String = qrKeyId): String {
        val payload = """{"v":1,"eid":$employeeId,"iat":$iat,"exp":${iat + 60},"n":"${b64url(random(12))}","kid":"$keyId"}"""
            .toByteArray()
        val signer = Signature.getInstance("Ed25519").apply { initSign(qrKey.private) }
        signer.update(payload)
        return "HRC1.${b64url(payload)}.${b64url(signer.sign())}"
    }

    private fun changes(exchange: HttpExchange, query: Map<String, String>) {
        val siteId = query["siteId"]?.toIntOrNull() ?: return error(exchange, 400, "site_required")
        val since = query["lastSync"]?.takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it) }.getOrNull() }
        fun after(time: String?) = since == null || (time != null && Instant.parse(time).isAfter(since))
        val site = employees().filter { it.siteId == siteId }
        reply(
            exchange,
            200,
            mapOf(
                "employees" to site.filter { it.deletedAt == null && after(it.updatedAt) }.map(::dto),
                "deletedEmployeeIds" to site.filter { it.deletedAt != null && after(it.deletedAt) }.map { it.id },
                "activeEmployeeIds" to site.filter { it.deletedAt == null }.map { it.id },
                "serverTime" to now(),
            ),
        )
    }

    private fun photo(exchange: HttpExchange, src: String) {
        val file = File(dataDir, src).canonicalFile
        if (src.isBlank() || !file.path.startsWith(dataDir.canonicalPath + File.separator) || !file.isFile) {
            return error(exchange, 404, "photo_not_found")
        }
        val bytes = file.readBytes()
        exchange.responseHeaders.add("Content-Type", if (file.name.endsWith(".png")) "image/png" else "image/jpeg")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun accessEvent(exchange: HttpExchange) {
        val body = runCatching { JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject }.getOrNull()
            ?: return error(exchange, 400, "invalid_json")
        val valid = runCatching {
            body["employeeId"].asLong > 0 && body["siteId"].asInt > 0 &&
                Instant.parse(body["eventTime"].asString) != null &&
                (body["type"] == null || body["type"].asString in setOf("ENTRY", "EXIT"))
        }.getOrDefault(false)
        if (!valid) return error(exchange, 400, "invalid_event")
        val known = employees().any { it.id == body["employeeId"].asLong && it.siteId == body["siteId"].asInt }
        if (!known) return error(exchange, 404, "employee_not_found")
        events += body
        reply(exchange, 200, mapOf("ok" to true))
    }

    private fun enrollment(exchange: HttpExchange) {
        val bytes = exchange.requestBody.readBytes()
        val body = runCatching { JsonParser.parseString(bytes.decodeToString()).asJsonObject }.getOrNull()
            ?: return error(exchange, 400, "invalid_json")
        when (body["action"]?.asString) {
            "register" -> {
                val installationId = body["installationId"]?.asString.orEmpty()
                val siteId = body["siteId"]?.asInt ?: 0
                val pem = body["publicKey"]?.asString.orEmpty()
                if (installationId.isBlank() || siteId <= 0 || runCatching { publicKey(pem) }.isFailure) {
                    return error(exchange, 400, "invalid_registration")
                }
                val existing = terminals.firstOrNull { it.installationId == installationId && it.siteId == siteId }
                val terminal = if (existing == null || existing.publicKeyPem != pem) {
                    Terminal(UUID.randomUUID().toString(), installationId, siteId, body["deviceModel"]?.asString.orEmpty(), pem, "pending")
                        .also { terminals += it }
                } else {
                    existing.also {
                        if (body["retry"]?.asBoolean == true && it.status in setOf("rejected", "revoked")) it.status = "pending"
                    }
                }
                reply(exchange, 200, enrollmentAnswer(terminal))
            }
            "status" -> {
                val terminal = verified(exchange, TerminalPath, bytes) ?: return
                val siteId = body["siteId"]?.asInt ?: 0
                if (siteId != terminal.siteId) return error(exchange, 403, "site_mismatch")
                reply(exchange, 200, enrollmentAnswer(terminal))
            }
            else -> error(exchange, 400, "unknown_action")
        }
    }

    private fun enrollmentAnswer(terminal: Terminal) = mapOf(
        "ok" to true,
        "connectionId" to terminal.connectionId,
        "status" to terminal.status,
        "pollAfterSeconds" to 30,
    )

    private fun candidatePhoto(exchange: HttpExchange) {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return error(exchange, 400, "multipart_required")
        val parts = Multipart.parse(exchange.requestBody.readBytes(), boundary)
        val photo = parts["photo"] ?: return error(exchange, 400, "photo_required")
        val terminal = verified(exchange, CandidatePath, photo) ?: return
        if (terminal.status != "approved") return error(exchange, 403, "terminal_${terminal.status}")
        val fields = listOf("submissionId", "employeeId", "siteId", "capturedAt").associateWith { parts[it]?.decodeToString().orEmpty() }
        val employee = employees().firstOrNull { it.id.toString() == fields["employeeId"] && it.siteId == terminal.siteId }
        if (fields["siteId"] != terminal.siteId.toString()) return error(exchange, 403, "site_mismatch")
        if (employee == null) return error(exchange, 404, "employee_not_found")
        if (fields["submissionId"].isNullOrBlank() || runCatching { Instant.parse(fields["capturedAt"]) }.isFailure) {
            return error(exchange, 400, "invalid_submission")
        }
        val stored = File(dataDir, "candidate-photos/${fields["submissionId"]}.jpg")
        stored.parentFile.mkdirs()
        stored.writeBytes(photo)
        candidatePhotos += gson.toJsonTree(fields + ("file" to stored.path)).asJsonObject
        reply(exchange, 200, mapOf("accepted" to true, "submissionId" to fields["submissionId"], "status" to "pending_review"))
    }

    /**
     * Checks the X-SKUD headers against the stored public key of the connection: ECDSA over the
     * canonical payload (method, path, connection, site, timestamp, nonce, body SHA-256), a
     * timestamp within five minutes and a nonce not seen before.
     */
    private fun verified(exchange: HttpExchange, path: String, signedBody: ByteArray): Terminal? {
        val headers = exchange.requestHeaders
        val connectionId = headers.getFirst("X-SKUD-Connection").orEmpty()
        val timestamp = headers.getFirst("X-SKUD-Timestamp")?.toLongOrNull()
        val nonce = headers.getFirst("X-SKUD-Nonce").orEmpty()
        val signature = headers.getFirst("X-SKUD-Signature").orEmpty()
        val terminal = terminals.firstOrNull { it.connectionId == connectionId }
            ?: return null.also { error(exchange, 401, "terminal_not_found") }
        val canonical = listOf(
            "POST", path, connectionId, terminal.siteId.toString(), timestamp.toString(), nonce, sha256Hex(signedBody),
        ).joinToString("\n")
        val fresh = timestamp != null && kotlin.math.abs(Instant.now().epochSecond - timestamp) <= 300
        val valid = fresh && nonce.isNotBlank() && runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey(terminal.publicKeyPem))
                update(canonical.toByteArray())
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)
        if (!valid || !seenNonces.add("$connectionId:$nonce")) return null.also { error(exchange, 401, "invalid_terminal_signature") }
        if (terminal.status == "revoked") return null.also { error(exchange, 403, "terminal_revoked") }
        return terminal
    }

    private fun dto(e: Employee) = mapOf(
        "id" to e.id, "siteId" to e.siteId, "name" to e.name, "photo" to e.photo,
        "photoVersion" to e.photoVersion, "updatedAt" to e.updatedAt, "status" to e.status,
    )

    private fun publicKey(pem: String) = KeyFactory.getInstance("EC").generatePublic(
        X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))),
    )

    /** The 32 raw bytes at the end of the key's X.509 encoding. */
    private fun rawQrPublicKey(): ByteArray = qrKey.public.encoded.takeLast(32).toByteArray()

    private fun error(exchange: HttpExchange, code: Int, error: String) = reply(exchange, code, mapOf("error" to error))

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun now() = Instant.now().toString()

    companion object {
        const val TerminalPath = "/cameraObject/api/terminal-enrollment.php"
        const val CandidatePath = "/cameraObject/api/candidate-photo.php"

        fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

        /** mvn -q test-compile exec:java -Dexec.mainClass=com.syrinor.hrserver.HrServer -Dexec.classpathScope=test -Dexec.args="8765 stubs/server/data" */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = HrServer(File(args.getOrElse(1) { "stubs/server/data" }), args.getOrElse(0) { "8765" }.toInt()).start()
            println("HR server stand-in on ${server.url} (data: ${server.dataDir})")
            Thread.currentThread().join()
        }
    }
}

/** The parts of a multipart/form-data body by field name. */
private object Multipart {
    fun parse(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableMapOf<String, ByteArray>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headerStart = start + delimiter.size + 2
            val next = indexOf(body, delimiter, headerStart)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            if (headerEnd in 0 until next) {
                val headers = String(body, headerStart, headerEnd - headerStart)
                val name = Regex("name=\"([^\"]+)\"").find(headers)?.groupValues?.get(1)
                if (name != null) parts[name] = body.copyOfRange(headerEnd + 4, next - 2)
            }
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
