/*
 * Builds the sync API endpoint URLs by normalizing the configured server string and appending a
 * fixed path under cameraObject/api. Free-text query values go through enc, and siteId is written
 * as a plain number. For example, " host/hrs/ " normalizes to "host", so employees gives
 * host/cameraObject/api/employees.php?siteId=5 for site 5.
 */
package com.syrinor.hrcamnative.sync

import java.net.URLEncoder

/** Builds the sync endpoint URLs from the configured server address. */
object SyncUrls {
    /** Normalizes the base: trims, drops trailing slashes and a trailing `/hrs` or `/backend`. */
    fun normalize(raw: String): String =
        raw.trim().trimEnd('/').replace(Regex("/(hrs|backend)$", RegexOption.IGNORE_CASE), "").trimEnd('/')

    /**
     * URLEncoder uses form encoding, so spaces become '+' rather than %20.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    fun employees(server: String, siteId: Int) =
        "${normalize(server)}/cameraObject/api/employees.php?siteId=$siteId"

    /**
     * A site that was never synced has an empty lastSync, which gives an empty lastSync=
     * parameter.
     */
    fun changes(server: String, siteId: Int, lastSync: String) =
        "${normalize(server)}/cameraObject/api/changes.php?siteId=$siteId&lastSync=${enc(lastSync)}"

    fun accessEvent(server: String) = "${normalize(server)}/cameraObject/api/access-event.php"
    fun candidatePhoto(server: String) = "${normalize(server)}/cameraObject/api/candidate-photo.php"
    fun terminalEnrollment(server: String) =
        "${normalize(server)}/cameraObject/api/terminal-enrollment.php"

    fun photo(server: String, src: String) =
        "${normalize(server)}/cameraObject/api/photo.php?src=${enc(src)}"

    /**
     * Only ping and qrKeys use this constant; the other builders write the same path out in full.
     */
    private const val API = "/cameraObject/api"

    fun ping(server: String) = "${normalize(server)}$API/ping.php"

    fun qrKeys(server: String) = "${normalize(server)}$API/qr-keys.php"
}
